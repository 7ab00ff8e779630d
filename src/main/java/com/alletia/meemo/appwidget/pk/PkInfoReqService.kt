/*
 * Fetches one PK widget's reply from "widget/pk", adding the widget id to the request body so the
 * request names the widget it is for. The reply, its md5 and the in-flight flag are all kept per
 * widget id. The flag sits in a companion ConcurrentHashMap shared by every instance; the reply
 * and md5 sit in MMKV under keys ending with the uid and widget id. ReplyCallback writes under the
 * id the request was made for, and logout removes the PK keys of all users and widgets.
 */
package com.alletia.meemo.appwidget.pk

import android.content.Context
import android.os.Bundle
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches one PK widget's data from "widget/pk". Each PK widget id has its own request flag, reply
 * and md5 (per user).
 */
class PkInfoReqService : GameDataReqService() {
    companion object {
        private val TYPE = WidgetCommonType.WidgetInternalType.TYPE_PK

        private val requestStatus = ConcurrentHashMap<Int, AtomicBoolean>()

        /**
         * For uid 42 and widget 7 the key is "key_rsp_<type>_42_7".
         */
        private fun cacheKey(widgetId: Int) = "key_rsp_${TYPE}_${UserMgr.getInstance().uid}_$widgetId"

        private fun md5CacheKey(widgetId: Int) = "key_rsp_md5_${TYPE}_${UserMgr.getInstance().uid}_$widgetId"
    }

    override fun getReqBody(context: Context, widgetId: Int): MutableMap<String, Any> {
        val body = super.getReqBody(context, widgetId)
        // The base body is extended in place, and any base entry under "widgetId" is overwritten.
        body["widgetId"] = widgetId
        return body
    }

    override fun doRequest(
        context: Context, latch: CountDownLatch, from: String, widgetId: Int,
        requestToken: RequestToken?, widgetType: WidgetCommonType.WidgetInternalType
    ) {
        CoreNet.getInstance().request(
            "widget/pk", getReqBody(context, widgetId),
            ReplyCallback(
                context, latch, from, requestToken, widgetType, widgetId,
                MMKVUtil.decodeString(md5CacheKey(widgetId), ""), getRequestStatus(widgetId), mReqId, extra
            ),
            true
        )
    }

    /**
     * Empty when this widget's reply isn't cached, even if its md5 remains.
     */
    override fun getRequestMd5(widgetId: Int): String =
        if (getCacheRsp(widgetId).isNotEmpty()) MMKVUtil.decodeString(md5CacheKey(widgetId), "") else ""

    override fun getRequestStatus(widgetId: Int): AtomicBoolean =
        requestStatus.getOrPut(widgetId) { AtomicBoolean(false) }

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType = TYPE

    override fun getCacheRsp(widgetId: Int): String = MMKVUtil.decodeString(cacheKey(widgetId), "")

    override fun hasWidgetAdded(context: Context): Boolean = AppWidgetHelper.getPkWidgetIds(context).isNotEmpty()

    override fun clearCacheOnLogout() {
        // These prefixes match every uid and every widget id; md5 keys need their own prefix.
        MMKVUtil.removeKeyContains { it.startsWith("key_rsp_${TYPE}_") || it.startsWith("key_rsp_md5_${TYPE}_") }
    }

    class ReplyCallback(
        context: Context, syncLatch: CountDownLatch, reqFrom: String, token: RequestToken?,
        widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int, localRspMd5: String,
        requestStatus: AtomicBoolean, reqId: AtomicInteger, extra: Bundle,
    ) : BaseWidgetINetCallback<PkInfoReply>(
        context, syncLatch, reqFrom, token, widgetType, appWidgetId, localRspMd5, requestStatus, reqId, extra
    ) {
        /**
         * appWidgetId is the id the request was made for, so each reply lands in its own widget's
         * keys.
         */
        override fun getLocalRsp(widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int): String =
            MMKVUtil.decodeString(cacheKey(appWidgetId), "")

        override fun saveRspMd5(appWidgetId: Int, reply: PkInfoReply?) {
            MMKVUtil.encodeString(md5CacheKey(appWidgetId), reply?.md5 ?: "")
        }

        override fun saveRsp(appWidgetId: Int, rsp: String) {
            MMKVUtil.encodeString(cacheKey(appWidgetId), rsp)
        }
    }
}
