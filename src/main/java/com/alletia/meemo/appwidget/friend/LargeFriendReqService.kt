/*
 * Fetches the 4x2 friend widget's reply from "widget/info". ReplyCallback keeps the raw JSON and
 * its md5 in MMKV, keyed by the TYPE_FRIEND_4x2 type and the current uid. The companion holds the
 * one request flag shared by every instance and widget id. The small friend service calls the same
 * endpoint, but the type in the keys keeps the two caches apart. A stored md5 goes out only with a
 * cached reply, and logout removes this type's keys for all users.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.os.Bundle
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches the large friend widget's data from "widget/info" and keeps the reply and its md5 per user in MMKV, as
 * CommercialReqService does.
 */
class LargeFriendReqService : GameDataReqService() {
    companion object {
        private val TYPE = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2

        private val requestStatus = AtomicBoolean(false)

        private val cacheKey: String
            get() = "key_rsp_${TYPE}_${UserMgr.getInstance().uid}"

        private val md5CacheKey: String
            get() = "key_rsp_md5_${TYPE}_${UserMgr.getInstance().uid}"

        fun internalGetRspCache(): String = MMKVUtil.decodeString(cacheKey)
    }

    override fun doRequest(
        context: Context, latch: CountDownLatch, from: String, widgetId: Int,
        requestToken: RequestToken?, widgetType: WidgetCommonType.WidgetInternalType
    ) {
        CoreNet.getInstance().request(
            "widget/info", getReqBody(context, widgetId),
            ReplyCallback(
                context, latch, from, requestToken, widgetType, widgetId,
                MMKVUtil.decodeString(md5CacheKey, ""), requestStatus, mReqId, extra
            ),
            true
        )
    }

    /**
     * Sends "" when no reply is cached, even if an md5 is still stored.
     */
    override fun getRequestMd5(widgetId: Int): String =
        if (getCacheRsp(widgetId).isNotEmpty()) MMKVUtil.decodeString(md5CacheKey, "") else ""

    override fun getRequestStatus(widgetId: Int): AtomicBoolean = requestStatus

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType = TYPE

    override fun getCacheRsp(widgetId: Int): String = internalGetRspCache()

    /**
     * True when AppWidgetHelper reports a placed MeemoAppLargeWidget.
     */
    override fun hasWidgetAdded(context: Context): Boolean =
        AppWidgetHelper.hasAddedWidget(context, listOf(MeemoAppLargeWidget::class.java))

    override fun clearCacheOnLogout() {
        // md5 keys need their own prefix since "key_rsp_md5_" is not covered by "key_rsp_<type>_";
        // neither prefix is tied to one uid.
        MMKVUtil.removeKeyContains { it.startsWith("key_rsp_${TYPE}_") || it.startsWith("key_rsp_md5_${TYPE}_") }
    }

    class ReplyCallback(
        context: Context, syncLatch: CountDownLatch, reqFrom: String, token: RequestToken?,
        widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int, localRspMd5: String,
        requestStatus: AtomicBoolean, reqId: AtomicInteger, extra: Bundle,
    ) : BaseWidgetINetCallback<WidgetReply>(
        context, syncLatch, reqFrom, token, widgetType, appWidgetId, localRspMd5, requestStatus, reqId, extra
    ) {
        override fun getLocalRsp(widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int): String =
            MMKVUtil.decodeString(cacheKey, "")

        override fun saveRspMd5(appWidgetId: Int, reply: WidgetReply?) {
            // A null reply or md5 stores an empty string.
            MMKVUtil.encodeString(md5CacheKey, reply?.md5 ?: "")
        }

        override fun saveRsp(appWidgetId: Int, rsp: String) {
            MMKVUtil.encodeString(cacheKey, rsp)
        }
    }
}
