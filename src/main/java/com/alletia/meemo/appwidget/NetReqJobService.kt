package com.alletia.meemo.appwidget

import android.content.Intent
import android.os.Bundle
import androidx.core.app.JobIntentService
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.util.WidgetReqHelper

/**
 * Runs the refresh GameDataReqService.doRequestData queues (job 10001): every installed widget,
 * for the intent's "from".
 */
class NetReqJobService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val from = intent.getStringExtra("from") ?: ""
        TLog.d("NetReqJobService", "onHandleWork from:$from")
        WidgetReqHelper.refreshDataSync(applicationContext, from, intent.extras?.let { Bundle(it) } ?: Bundle())
    }
}
