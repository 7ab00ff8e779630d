/*
 * Fetches the accompany widget's data from the "widget/accompany" endpoint and keeps the reply and
 * its md5 in MMKV under fixed keys that every widget id shares. getReqBody extends the parent's
 * body with the switch type, the type read from the cached reply and the target type from extra.
 * It also stores these values in companion fields, which the reply callback reads when it picks a
 * bundled JSON asset for fake data. doRequest passes the body and a callback to CoreNet. The
 * callback writes the reply and md5 back through the companion's keys, so getRequestMd5 and
 * getCurrentWidgetType see the last saved reply.
 */
package com.alletia.meemo.appwidget.smartwidget

import android.content.Context
import android.os.Bundle
import assets.AssetPaths
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ACCompanyWidgetReqService : GameDataReqService() {

    override fun getReqBody(
        context: Context,
        widgetId: Int
    ): MutableMap<String, Any> {
        // Starts from the parent's body so its fields are kept; the three keys below are added to
        // it or overwrite it.
        val params = super.getReqBody(context, widgetId)

        //设置测试相关参数
        val switchType = extra.getInt("switch_type", 0)
        // The current type comes from the cached reply, not from the widget itself, so it reflects
        // whatever reply was last saved.
        val curWidgetType = getCurrentWidgetType()
        // Bundle.getInt returns 0 when widget_type_ordinal is absent, so the lookup then receives
        // 0.
        val targetWidgetType = AppWidgetHelper.getWidgetType(extra.getInt("widget_type_ordinal"))

        params["switchType"] = switchType
        params["curWidgetType"] = curWidgetType.value
        // A null target type is sent as 0.
        params["targetWidgetType"] = targetWidgetType?.ordinal?:0

        // These companion fields are global, so they hold the values from the most recent
        // getReqBody call for any widget; chooseAssetName reads them later.
        testSwitchType = switchType
        testCurWidgetType = AppWidgetHelper.getWidgetType(curWidgetType.value)
        testTargetType = targetWidgetType
        TLog.d(
            "GameDataReqService",
            "accompany widget target $targetWidgetType curWidgetType:${curWidgetType} getReqBody params:$params"
        )

        return params
    }

    override fun getWidgetInternalType(): WidgetInternalType = WidgetInternalType.TYPE_FRIEND_4x2

    override fun hasWidgetAdded(context: Context): Boolean =
        AppWidgetHelper.hasAddWidgetFriend(context)

    /**
     * widgetId is ignored; every id reads the one shared entry.
     */
    override fun getCacheRsp(widgetId: Int): String {
        return MMKVUtil.decodeString(cacheKey())
    }

    override fun doRequest(
        context: Context, syncLatch: CountDownLatch, reqFrom: String,
        widgetId: Int, reqToken: GameDataReqService.RequestToken?, widgetType: WidgetInternalType
    ) {
        // The body is built here, which refreshes the test fields. The callback captures the md5
        // cached at this moment and the parent's shared mReqId.
        CoreNet.getInstance()
            .request(
                "widget/accompany",
                getReqBody(context, widgetId),
                AccompanyWidgetReplyCallback(
                    context,
                    syncLatch,
                    reqFrom,
                    reqToken,
                    widgetType,
                    widgetId,
                    getCachedMd5(),
                    requestStatus,
                    GameDataReqService.mReqId,
                    extra
                ),
                true
            )
    }

    /**
     * The md5 is returned only while a reply is also cached, so an md5 without its stored reply is
     * never sent. -1 is passed because getCacheRsp ignores the id.
     */
    override fun getRequestMd5(widgetId: Int): String {
        val cached = getCachedMd5()
        return if (getCacheRsp(-1).isNotEmpty()) cached else ""
    }

    /**
     * Uses exact-match predicates, so only these two keys are removed.
     */
    override fun clearCacheOnLogout() {
        MMKVUtil.removeKeyContains { key ->
            key == cacheKey() || key == md5CacheKey()
        }
    }

    /**
     * The widgetId is ignored; one flag serves all widgets.
     */
    override fun getRequestStatus(widgetId: Int): AtomicBoolean = requestStatus

    companion object {
        /**
         * A single flag for all instances, also handed to each callback it creates.
         */
        private val requestStatus = AtomicBoolean(false)

        var testCurWidgetType: WidgetInternalType? = null
        var testTargetType: WidgetInternalType? = null
        var testCnt = 0
        var testSwitchType = SWITCH_BY_MANUAL

        /**
         * The key is fixed to TYPE_FRIEND_4x2 and ignores widgetId: every widget reads and writes
         * the same cached response.
         */
        private fun cacheKey(): String = "key_rsp_${WidgetInternalType.TYPE_FRIEND_4x2}_accompany"

        /**
         * Built the same way as cacheKey, with an md5 marker added.
         */
        private fun md5CacheKey(): String = "key_rsp_md5_${WidgetInternalType.TYPE_FRIEND_4x2}_accompany"

        /**
         * Returns "" when no md5 is stored.
         */
        private fun getCachedMd5(): String = MMKVUtil.decodeString(md5CacheKey(), "")

        /**
         * chooseAssetName compares testSwitchType with these values. MANUAL picks an asset by
         * current type, ALARM cycles through the assets, and any other value uses the target-type
         * branch.
         */
        const val SWITCH_BY_ALARM = 0
        const val SWITCH_BY_MANUAL = 1
        const val SWITCH_BY_SPECIFIED_TYPE = 2
        const val SWITCH_BY_MANUAL_REFRESH_ACTION = 3

        /**
         * Removes only the md5 and leaves the reply, so the next getRequestMd5 returns "" even
         * though a reply is still cached.
         */
        fun clearWidgetCache() {
            MMKVUtil.removeKeyContains { key ->
                key == md5CacheKey()
            }
        }

        /**
         * Parses the cached reply. A null reply or a null widgetType gives Unknown, while a parse
         * exception gives Friend.
         */
        fun getCurrentWidgetType(): AccompanyWidgetType {
            return try {
                val reply = Gson().fromJson(
                    internalGetRspCache(),
                    AccompanyWidgetReply::class.java
                )
                TLog.d("GameDataReqService", "getCurrentWidgetType reply:${reply?.widgetType}")
                reply?.widgetType ?: AccompanyWidgetType.AccompanyWidgetTypeUnknown
            } catch (e: Exception) {
                TLog.e("GameDataReqService", "getRspCache e:$e")
                AccompanyWidgetType.AccompanyWidgetTypeFriend
            }
        }

        fun internalGetRspCache(): String {
            return MMKVUtil.decodeString(cacheKey())
        }

        /**
         * Overwrites the single shared reply that getCacheRsp, getLocalRsp and
         * getCurrentWidgetType read.
         */
        fun internalSave(rsp: String) {
            MMKVUtil.encodeString(cacheKey(), rsp)
        }
    }

    /**
     * Persists replies and md5s under the companion's fixed keys and serves bundled assets as fake
     * data, chosen from the companion's test fields.
     */
    class AccompanyWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String, reqToken: GameDataReqService.RequestToken?,
        widgetType: WidgetInternalType, appWidgetId: Int,
        localRspMd5: String, requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle
    ) : BaseWidgetINetCallback<AccompanyWidgetReply>(
        context,
        syncLatch,
        reqFrom,
        reqToken,
        widgetType,
        appWidgetId,
        localRspMd5,
        requestStatus,
        reqId,
        extra
    ) {

        /**
         * The counter is incremented before the asset is chosen, so the first call chooses with
         * testCnt already at 1.
         */
        override fun getFakeTestData(): String {
            BaseWidgetINetCallback.testCnt++
            val assetsName = chooseAssetName()

            TLog.d("BaseWidgetINetCallback",
                "getFakeTestData manualSwitch: ${testSwitchType == SWITCH_BY_MANUAL} " +
                        "testCurWidgetType ${testCurWidgetType}  testCnt:${BaseWidgetINetCallback.testCnt} assetsName:$assetsName")
            return AssetPaths.readAsset(getAppContext(), assetsName)
        }

        /**
         * Keeps "accompany.json" as the fallback whenever no branch matches.
         */
        private fun chooseAssetName(): String {
            var assetsName = "accompany.json"
            // Example: with testCurWidgetType TYPE_BATTLE_RECORD, this branch returns
            // accompany_wow.json.
            if (testSwitchType == SWITCH_BY_MANUAL) {
                //手动测试
                when (testCurWidgetType) {
                    WidgetInternalType.TYPE_FRIEND_4x2 -> assetsName = "accompany.json"
                    WidgetInternalType.TYPE_BATTLE_RECORD -> assetsName = "accompany_wow.json"
                    WidgetInternalType.TYPE_FRIEND_LEISURE -> assetsName = "accompany_battle.json"
                    WidgetInternalType.TYPE_FRIEND_WOW -> assetsName = "accompany_friend.json"
                    else -> assetsName = "accompany.json"
                }
            } else if (testSwitchType == SWITCH_BY_ALARM) {
                //定时器请求
                when (BaseWidgetINetCallback.testCnt % 4) {
                    // Cycles through the assets by counter, e.g. testCnt 1 gives
                    // accompany_battle.json and 4 gives accompany.json.
                    0 -> assetsName = "accompany.json"
                    1 -> assetsName = "accompany_battle.json"
                    2 -> assetsName = "accompany_wow.json"
                    3 -> assetsName = "accompany_friend.json"
                    else -> assetsName = "accompany.json"
                }
            } else {
                //测试点击小组件交替效果
                when (testTargetType) {
                    WidgetInternalType.TYPE_FRIEND_4x2 -> assetsName = "accompany_friend.json"
                    WidgetInternalType.TYPE_BATTLE_RECORD -> assetsName = "accompany_battle.json"
                    WidgetInternalType.TYPE_FRIEND_LEISURE -> assetsName = "accompany.json"
                    WidgetInternalType.TYPE_FRIEND_WOW -> assetsName = "accompany_wow.json"
                    else -> {
                        // Example: with no matching target and testCnt 5, 5 % 3 = 2 gives
                        // accompany_friend.json.
                        when (BaseWidgetINetCallback.testCnt % 3) {
                            0 -> assetsName = "accompany.json"
                            1 -> assetsName = "accompany_battle.json"
                            else -> assetsName = "accompany_friend.json"
                        }
                    }
                }
            }

            return assetsName
        }

        /**
         * Returns false whatever testSwitchType holds.
         */
        override fun useFakeData(): Boolean {
            return false
        }

        override fun saveRspMd5(appWidgetId: Int, reply: AccompanyWidgetReply?) {
            // A null reply or a null md5 is stored as "", so getRequestMd5 then returns "".
            MMKVUtil.encodeString(md5CacheKey(), reply?.md5 ?: "")
        }

        /**
         * appWidgetId is ignored; the reply goes to the shared entry through internalSave.
         */
        override fun saveRsp(appWidgetId: Int, rsp: String) {
            //缓存响应
            internalSave(rsp)
        }

        override fun getLocalRsp(widgetType: WidgetInternalType, appWidgetId: Int): String {
            // Reads the same key as getCacheRsp but gives "" as the explicit default; both
            // parameters are ignored.
            return MMKVUtil.decodeString(cacheKey(), "")
        }
    }
}
