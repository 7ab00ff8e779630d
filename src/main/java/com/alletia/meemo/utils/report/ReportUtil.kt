package com.alletia.meemo.utils.report

import com.alletia.common.log.TLog

/** Event reports. For now they go to the log; the network issue sends them through ReportManager. */
object ReportUtil {
    fun reportEvent(type: String, params: Map<String, Any?>) {
        TLog.i("ReportUtil", "event $type $params")
    }
}
