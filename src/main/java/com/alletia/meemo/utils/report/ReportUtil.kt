/*
 * Sends an event through ReportManager with no callback attached.
 */
package com.alletia.meemo.utils.report

object ReportUtil {
    fun reportEvent(type: String, params: Map<String, Any?>) {
        ReportManager.reportEvent(type, params)
    }
}
