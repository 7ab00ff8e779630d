/*
 * Fetches and caches the commercial widget's reply for the logged-in user, plugging into the
 * GameDataReqService request flow. doRequest posts the body from getReqBody to "widget/pcinfo" and
 * hands a CommercialWidgetReplyCallback the stored MD5, the shared in-flight flag, the request id
 * and the extras. The callback then writes the reply JSON and its MD5 back under uid-scoped MMKV
 * keys. The keys and the flag live in the companion, so every service instance and callback shares
 * one cache and one flag per user, and getCacheRsp, internalGetRspCache and getRequestMd5 read
 * whatever was last stored.
 */
package com.alletia.meemo.appwidget.commercial

import android.content.Context
import android.os.Bundle
import assets.AssetPaths
import com.google.gson.Gson
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CommercialReqService : GameDataReqService() {
    companion object {
        /**
         * The key embeds the current uid and is rebuilt on every read, so after a user switch the
         * same getter points at that user's entry, e.g. "key_rsp_md5_<type>_<uid>".
         */
        private val md5CacheKey: String
            get() = "key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL}_${UserMgr.getInstance().uid}"

        private val cacheKey: String
            get() = "key_rsp_${WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL}_${UserMgr.getInstance().uid}"

        private val cachedMd5: String
            get() = MMKVUtil.decodeString(md5CacheKey, "")

        /**
         * Flipped on every getFakeTestData call, so local loads alternate between the two asset
         * files.
         */
        private var useEmptyData: Boolean = false

        /**
         * A single flag in the companion, so every instance and every widget id shares it;
         * getRequestStatus hands it out whatever id it is given.
         */
        private var requestInFlight = AtomicBoolean(false)

        /**
         * Drops only the MD5 entries, for every uid, and keeps the reply JSON. After this
         * getRequestMd5 yields "" (the default from cachedMd5), so the next request carries no
         * hash while the old reply is still readable.
         */
        fun clearWidgetCache() {
            MMKVUtil.removeKeyContains {
                it.startsWith("key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL}_")
            }
        }

        fun internalGetRspCache(): String {
            return MMKVUtil.decodeString(cacheKey)
        }

        /**
         * Overwrites the current user's cached reply with its Gson JSON; CommercialWidget calls
         * this after editing the reply, so the cache holds the edited state.
         */
        fun saveRsp(rsp: CommercialReply) {
            MMKVUtil.encodeString(cacheKey, Gson().toJson(rsp))
        }
    }

    /**
     * Unlike clearWidgetCache, this removes both the reply and the MD5 entries, for all uids.
     */
    override fun clearCacheOnLogout() {
        MMKVUtil.removeKeyContains {
            it.startsWith("key_rsp_${WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL}_") ||
                    it.startsWith("key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL}_")
        }
    }


    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        appWidgetId: Int,
        reqToken: GameDataReqService.RequestToken?,
        widgetType: WidgetCommonType.WidgetInternalType,
    ) {
        // cachedMd5 is read at this moment and handed to the callback as the local hash.
        val requestBody = getReqBody(context, appWidgetId)
        CoreNet.getInstance().request(
            "widget/pcinfo", requestBody,
            CommercialWidgetReplyCallback(
                context, syncLatch, reqFrom, reqToken, widgetType,
                appWidgetId, cachedMd5, requestInFlight, mReqId, extra
            ),
            true
        )
    }

    /**
     * appWidgetId is ignored: every widget instance shares the one per-user cache.
     */
    override fun getCacheRsp(appWidgetId: Int): String {
        return MMKVUtil.decodeString(cacheKey)
    }


    override fun getRequestStatus(appWidgetId: Int): AtomicBoolean {
        return requestInFlight
    }

    /**
     * The id is ignored, so -1 reads the same per-user cache.
     */
    override fun getRequestMd5(appWidgetId: Int): String {
        // 有缓存时才返回 MD5, 保证 getRequestMd5 与 getCacheRsp 成对出现
        return if (getCacheRsp(-1).isNotEmpty()) cachedMd5 else ""
    }


    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType {
        return WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        return AppWidgetHelper.hasAddedWidget(context, listOf(CommercialWidget::class.java))
    }

    class CommercialWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        token: GameDataReqService.RequestToken?,
        widgetType: WidgetCommonType.WidgetInternalType,
        appWidgetId: Int,
        localRspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle,
    ) : BaseWidgetINetCallback<CommercialReply>(
        context, syncLatch, reqFrom, token, widgetType, appWidgetId, localRspMd5,
        requestStatus, reqId, extra
    ) {

        override fun getLocalRsp(widgetType: WidgetCommonType.WidgetInternalType, appWidgetId: Int): String {
            return MMKVUtil.decodeString(cacheKey, "")
        }

        /**
         * The file is chosen before the flag flips, so starting from false the first call reads
         * pcinfo.json, the second battle_empty.json, then they alternate.
         */
        override fun getFakeTestData(): String {
            val file = if (useEmptyData) "battle_empty.json" else "pcinfo.json"
            useEmptyData = !useEmptyData
            return AssetPaths.readAsset(getAppContext(), file)
        }

        /**
         * A null reply or a null md5 stores "", which wipes the stored hash.
         */
        override fun saveRspMd5(appWidgetId: Int, reply: CommercialReply?) {
            MMKVUtil.encodeString(md5CacheKey, reply?.md5 ?: "")
        }

        override fun saveRsp(appWidgetId: Int, rsp: String) {
            MMKVUtil.encodeString(cacheKey, rsp)
        }

    }

}
