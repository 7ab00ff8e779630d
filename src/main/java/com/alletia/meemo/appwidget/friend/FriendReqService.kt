/*
 * Fetches friend-widget data from the "widget/info" endpoint and caches the reply and its MD5 in
 * KvStore, under keys built from the widget type and the current user's uid. request builds the
 * parameters, takes a request id from WidgetReqService and hands WidgetReplyCallback the stored
 * MD5 and the shared requestStatus. The callback's overrides tell the base callback where to load
 * and save the cached reply and MD5. The stored MD5 is sent only when a cached reply exists and
 * WidgetSwitch is enabled. clearWidgetCache deletes the friend keys of every uid.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetReqService
import com.alletia.meemo.appwidget.WidgetReqService.ReplyListener
import com.alletia.meemo.appwidget.WidgetSwitch
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.net.CoreNet
import common.KvStore
import common.UserSession
import files.FilePaths
import logging.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class FriendReqService : WidgetReqService() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.TYPE_FRIEND
    }

    override fun isEnabled(context: Context): Boolean {
        return AppWidgetHelper.hasFriendWidget(context)
    }

    override fun request(
        context: Context, syncLatch: CountDownLatch,
        reqFrom: String, index: Int, listener: ReplyListener?, widgetType: WidgetType
    ) {
        val params = buildParams()
        val requestId = WidgetReqService.reqIdCounter()
        // storedMD5 is read here, so the callback receives the MD5 value as it stood when the
        // request was made.
        val cb: WidgetReplyCallback = WidgetReplyCallback(
            context, syncLatch, reqFrom, listener,
            widgetType, index,
            storedMD5, requestStatus, requestId
        )
        // init request
        CoreNet.getInstance().request("widget/info",
            params, cb,
            true
        )
    }

    class WidgetReplyCallback(context: Context, syncLatch: CountDownLatch,
                              reqFrom: String, listener: ReplyListener?, widgetType: WidgetType,
                              index: Int, rspMd5: String,
                              requestStatus: AtomicBoolean, reqId: AtomicInteger
    ) : BaseWidgetINetCallback<WidgetReply>(
        context, syncLatch, reqFrom, listener, widgetType, index,
        rspMd5, requestStatus, reqId
    ) {
        /**
         * Both widgetType and index are ignored, so each user keeps exactly one friend reply.
         */
        override fun loadCachedRsp(widgetType: WidgetType, index: Int): String {
            return KvStore.getString(rspKey(), "")
        }

        override fun cacheFileName(): String {
            return FilePaths.resolve(getContext(), "friend.json")
        }

        override fun saveRsp(index: Int, rsp: String) {
            KvStore.putString(rspKey(), rsp)
        }

        /**
         * A null reply or a null md5 stores "", which storedMD5 later returns as is.
         */
        override fun saveMd5(index: Int, reply: BaseWidgetReply?) {
            KvStore.putString(MD5Key(), reply?.md5 ?: "")
        }
    }

    private fun buildParams(): Map<String, String> {
        val md5 = realMD5Value
        AppLog.debug("GameDataReqService", WidgetType.TYPE_FRIEND.toString() + " request md5:" + md5)
        // When the switch is off the request has no parameters at all, even if an MD5 is cached.
        return if (WidgetSwitch.isEnabled()) mapOf("md5" to md5)
        else emptyMap()
    }

    /**
     * The index is ignored. realMD5Value uses this stored reply only to check whether it is empty.
     */
    override fun cacheKey(index: Int): String {
        return KvStore.readString(rspKey())
    }

    /**
     * If the MD5 is still stored but the reply has been removed, "" is sent, so the server is not
     * told the client already holds that response.
     */
    private val realMD5Value: String
        get() {
            // 本地缓存的 MD5
            val md5 = storedMD5
            // 本地没有缓存的响应时不带 md5
            return if (cacheKey(-1).length <= 0) {
                ""
            } else {
                md5
            }
        }


    companion object {
        val storedResponse: String
            get() {
                return KvStore.readString(rspKey())
            }

        private val storedMD5: String
            get() {
                return KvStore.getString(MD5Key(), "")
            }

        fun clearWidgetCache() {
            KvStore.removeKeys { key ->
                val type = WidgetType.TYPE_FRIEND
                // The prefixes leave out the uid, so entries for every user are removed. Both
                // prefixes are needed because "key_rsp_md5_" does not match "key_rsp_" followed by
                // the type.
                key.startsWith("key_rsp_md5_" + type + "_") || key.startsWith("key_rsp_" + type + "_")
            }
        }

        /**
         * Because the uid is part of the key, switching users reads and writes different entries.
         */
        private fun MD5Key(): String {
            return "key_rsp_md5_" + WidgetType.TYPE_FRIEND + "_" + UserSession.getInstance().getUid()
        }

        private fun rspKey(): String {
            return "key_rsp_" + WidgetType.TYPE_FRIEND + "_" + UserSession.getInstance().getUid()
        }
    }
}
