/*
 * Schedules background data refreshes for the home-screen widgets and records when the last
 * request succeeded. Refreshes come from two paths: a one-shot AlarmManager broadcast to
 * UserActionReceiver, and ReqDataWork jobs in WorkManager. The periodic job uses the unique name
 * game_info_work; the one-time job uses one_time_req. startRegisterJob is the entry point for
 * scheduling. It needs an added widget, optionally enqueues the periodic work, optionally cancels
 * the old alarm, then sets a new one. cancelAllWork removes the periodic work by tag and cancels
 * the alarm. Success timestamps live in MMKV under keys built by lastSucReqKey.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil
import report.ExceptionReporter
import java.util.concurrent.TimeUnit

object WidgetAlarmMgr {

    const val TAG = "WidgetAlarmMgr"

    private fun cancelAlarm(context: Context) {
        try {
            // Errors are logged and reported rather than thrown, so callers need no handling.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(buildAlarmPendingIntent(context))
            TLog.i(TAG, "cancel alarm")
        } catch (e: Throwable) {
            TLog.e(TAG, "", e)
            ExceptionReporter.reportException("CancelAlarm", e)
        }
    }

    private fun buildAlarmIntent(context: Context): Intent {
        return Intent(context, UserActionReceiver::class.java).apply {
            putExtra("from", "alarm")
            action = UserActionReceiver.ACTION_ALARM_REFRESH
        }
    }

    private fun buildAlarmPendingIntent(context: Context): PendingIntent {
        // The request code and intent are the same on every call, so set and cancel address the
        // same PendingIntent. FLAG_UPDATE_CURRENT reuses that intent rather than creating a second
        // one.
        return PendingIntent.getBroadcast(context,
            3001,
            buildAlarmIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)!!
    }

    private fun lastSucReqKey(internalType: WidgetCommonType.WidgetInternalType, widgetId: Int): String {
        // TYPE_PK keys by widget id, for example widgetId 42 gives last_suc_req_utc_42. Every
        // other type keys by the type's string form, so all widgets of one such type share one
        // timestamp.
        return if (internalType == WidgetCommonType.WidgetInternalType.TYPE_PK) "last_suc_req_utc_$widgetId"
        else "last_suc_req_utc_$internalType"
    }

    private fun setAlarm(context: Context) {
        try {
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.e(TAG, "widget not installed, setAlarm should not be called!")
                return
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = buildAlarmPendingIntent(context)
            val interval = AlarmIntervalHelper.getFinalInterval()
            // The trigger time is measured from boot (elapsed realtime), so changes to the wall
            // clock do not move it.
            val triggerTime = SystemClock.elapsedRealtime() + interval
            TLog.i(TAG, "set alarm with configInterval:configInterval final interval:$interval, trigger at $triggerTime")
            // The alarm fires once, so each new trigger needs another call. ELAPSED_REALTIME does
            // not wake the device; on M and later, setAndAllowWhileIdle lets it fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, triggerTime, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, pendingIntent)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
            ExceptionReporter.reportException("SetAlarm", e)
        }
    }

    private fun enqueuePeriodicWork(context: Context) {
        try {
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.e(TAG, "widget not installed, setWorkRequest should not be called!")
                return
            }
            //两次任务之间至少间隔 15 分钟
            val interval = 900000L//15分钟
            val backOffSec = 10L
            val data = Data.Builder()
                .putString("name", "periodic")
                .putString("from", "periodic")
                .putLong("ts", System.currentTimeMillis()).build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The period is 15 minutes with a 5-minute flex window, so each run may start in the
            // last 5 minutes of its period. The ts input is fixed when the work is enqueued, so
            // every periodic run sees the same value.
            val workRequest = PeriodicWorkRequest.Builder(
                ReqDataWork::class.java,
                interval,
                TimeUnit.MILLISECONDS,
                300000L,
                TimeUnit.MILLISECONDS
            ).setInputData(data)
                .addTag("req_data_worker_tag")
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backOffSec, TimeUnit.SECONDS).build()
            // REPLACE cancels any existing game_info_work and restarts its schedule, so each call
            // resets the period.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork("game_info_work",
                ExistingPeriodicWorkPolicy.REPLACE, workRequest)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    fun cancelAllWork(context: Context) {
        try {
            // Only work carrying req_data_worker_tag is cancelled; that tag is added in
            // enqueuePeriodicWork.
            WorkManager.getInstance(context.applicationContext).cancelAllWorkByTag("req_data_worker_tag")
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }


        try {
            cancelAlarm(context)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    fun sendOneTimeRequest(
        context: Context,
        from: String,
        widgetId: Int,
        pageIndex: Int
    ) {
        try {
            val data = Data.Builder()
                .putString("name", "one_time")
                .putLong("ts", System.currentTimeMillis())
                .putString("from", from)
                .putInt("widgetId", widgetId)
                .putInt("page_index", pageIndex).build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(ReqDataWork::class.java)
                .setConstraints(constraints)
                .setInputData(data).build()
            // REPLACE means a newer one-time request replaces a pending or running one_time_req,
            // so only the latest from, widgetId and page_index are used.
            WorkManager.getInstance(context).enqueueUniqueWork("one_time_req",
                ExistingWorkPolicy.REPLACE, workRequest)

        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    /**
     * 按配置可额外启动周期任务，然后重新设置 alarm
     */
    fun startRegisterJob(context: Context) {
        if (!AppWidgetHelper.hasAddedWidget(context)) {
            TLog.e(TAG, "widget not installed, startRegisterJob should not be called!")
            return
        }
        // double_alarm defaults to false, so by default only the alarm path schedules refreshes.
        if (WidgetConfigMgr.optBool("double_alarm", false)) {
            enqueuePeriodicWork(context)
        }
        // cancel_alarm_before_reg defaults to true, which clears the previous alarm before
        // setAlarm sets a new trigger.
        if (WidgetConfigMgr.optBool("cancel_alarm_before_reg", true)) {
            cancelAlarm(context)
        }
        setAlarm(context)
    }

    fun getLastSucReqTime(widgetType: WidgetCommonType.WidgetInternalType, widgetId: Int): Long {
        // A type or widget with no stored success returns 0.
        return MMKVUtil.decodeLong(lastSucReqKey(widgetType, widgetId), 0L)
    }

    fun saveLastSucReqTime(widgetType: WidgetCommonType.WidgetInternalType, widgetId: Int, time: Long) {
        MMKVUtil.encodeLong(lastSucReqKey(widgetType, widgetId), time)
    }

    /**
     * Builds the key the same way as the save method, so for TYPE_PK only that widget's entry is
     * removed.
     */
    fun removeSucReqTime(widgetType: WidgetCommonType.WidgetInternalType, widgetId: Int) {
        MMKVUtil.remove(lastSucReqKey(widgetType, widgetId))
    }

}
