package com.alletia.meemo.appwidget

import android.content.Context
import android.os.Bundle
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.util.WidgetReqHelper

/**
 * The periodic and one-time refresh work of WidgetAlarmMgr: refreshes every installed widget for
 * the input's "from", passing widgetId and page_index on.
 */
class ReqDataWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val from = inputData.getString("from") ?: ""
        val extra = Bundle().apply {
            putInt("widgetId", inputData.getInt("widgetId", -1))
            putInt("page_index", inputData.getInt("page_index", 0))
        }
        TLog.i("ReqDataWork", "doWork ${inputData.getString("name")} from:$from ts:${inputData.getLong("ts", 0L)}")
        return try {
            WidgetReqHelper.refreshDataSync(applicationContext, from, extra)
            Result.success()
        } catch (t: Throwable) {
            TLog.e("ReqDataWork", "doWork", t)
            Result.failure()
        }
    }
}
