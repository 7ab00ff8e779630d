package com.alletia.meemo.appwidget.base

import android.content.Context
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetAlarmMgr
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.utils.net.INetCallback
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reply handler of a widget data request. A reply whose md5 differs from the cached one is stored
 * (its JSON as sent, and md5) and shown; an unchanged md5 or an error shows the cached reply. Either way the
 * request flag is cleared and GameDataReqService.notifyUI releases the waiting latch and updates
 * the widget.
 */
abstract class BaseWidgetINetCallback<T : BaseWidgetReply>(
    private val context: Context,
    private val syncLatch: CountDownLatch,
    private val reqFrom: String,
    private val token: GameDataReqService.RequestToken?,
    private val widgetType: WidgetCommonType.WidgetInternalType,
    private val appWidgetId: Int,
    private val localRspMd5: String,
    private val requestStatus: AtomicBoolean,
    private val reqId: AtomicInteger,
    private val extra: Bundle,
) : INetCallback<T> {

    companion object {
        const val TAG = "BaseWidgetINetCallback"

        /**
         * Counts fake-data replies, so test data can rotate.
         */
        var testCnt = 0
    }

    /**
     * The cached reply JSON, "" when none.
     */
    abstract fun getLocalRsp(widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int): String

    abstract fun saveRspMd5(appWidgetId: Int, reply: T?)

    abstract fun saveRsp(appWidgetId: Int, rsp: String)

    /**
     * Reply JSON served instead of the network's when useFakeData() is on.
     */
    open fun getFakeTestData(): String = ""

    open fun useFakeData(): Boolean = WidgetConfigMgr.optBool("widget_fake_data", false)

    fun getAppContext(): Context = context

    override fun onResult(code: Int, msg: String, data: T?) = onResult(code, msg, data, null)

    /**
     * A new reply is cached and shown as the server sent it (body), so fields the reply class does not
     * hold (e.g. a legacy friend reply's) are kept.
     */
    override fun onResult(code: Int, msg: String, data: T?, body: String?) {
        var replyData: String? = null
        try {
            TLog.d(TAG, "$widgetType<$appWidgetId> reqId:${reqId.get()} from:$reqFrom code:$code msg:$msg md5:${data?.md5} local md5:$localRspMd5")
            if (useFakeData()) {
                replyData = getFakeTestData()
            } else if (code == 0 && data != null &&
                (localRspMd5.isEmpty() || data.md5 != localRspMd5 || getLocalRsp(widgetType, appWidgetId).isEmpty())
            ) {
                replyData = body ?: Gson().toJson(data)
                saveRsp(appWidgetId, replyData)
                saveRspMd5(appWidgetId, data)
            } else {
                replyData = getLocalRsp(widgetType, appWidgetId)
            }
            if (code == 0) {
                WidgetAlarmMgr.saveLastSucReqTime(widgetType, appWidgetId, System.currentTimeMillis())
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "$widgetType onResult", t)
        } finally {
            requestStatus.set(false)
            try {
                GameDataReqService.notifyUI(syncLatch, context, replyData, widgetType, appWidgetId, reqFrom, extra)
            } catch (t: Throwable) {
                TLog.e(TAG, "$widgetType notifyUI", t)
                syncLatch.countDown()
            }
        }
    }
}
