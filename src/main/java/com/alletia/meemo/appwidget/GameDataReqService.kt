/*
 * Refreshes widget data in the background and routes the result to the matching app-widget
 * provider as an update broadcast. A subclass supplies the request flag, the cache, parts of the
 * request body and the actual network call. refreshDataAsync and refreshDataAsyncWithWakeLock hand
 * the work to a pool thread. refreshDataSync creates a one-count latch and requestIfNeeded runs a
 * chain of checks (widget present, logged in, fresh cache, throttle, network, request already
 * running) before calling doRequest. Every early exit counts the latch down itself, while on the
 * doRequest path the latch is passed on, and notifyUI later counts it down on the main thread
 * before broadcasting.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.text.format.DateUtils
import androidx.core.app.JobIntentService
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.ThreadUtils
import calendar.CalendarWidgetHelper
import report.ErrorLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * 负责从Server端更新Widget下的Game数据
 */

abstract class GameDataReqService {

    /**
     * Marker type with no members; the only call here, in requestIfNeeded, passes null for it to
     * doRequest.
     */
    interface RequestToken

    companion object {
        /**
         * Shared by every subclass because it lives in the companion; requestIfNeeded increments
         * it once per started request, and here it only appears in log text.
         */
        val mReqId = AtomicInteger(0)
        const val TAG = "GameDataReqService"
        const val SMART_WIDGET_REQ_TYPE_KEY = "accompanyWidgetStat"
        const val TICKET_ERROR = 103
        const val NET_ERR = -104
        const val COMBINE_WIDGET_REQ_KEY = "combineWidgets"
        const val COMBINE_WIDGET_FRIEND_BATTLE = "2,16"
        const val CACHE_KEY_RSP = "key_rsp_"
        const val CACHE_KEY_RSP_MD5 = "key_rsp_md5_"

        /**
         * Stores extra on the instance and runs the blocking refresh on the current thread; any
         * throwable is printed and swallowed, so nothing propagates to the pool thread.
         */
        private fun GameDataReqService.runRefreshSync(
            context: Context, widgetId: Int, reqFrom: String, extra: Bundle
        ) {
            runCatching {
                this.extra = extra
                refreshDataSync(context, widgetId, reqFrom, extra)
            }.onFailure { it.printStackTrace() }
        }

        /**
         * Holds a partial wake lock, which keeps the CPU on while the screen is off, for the
         * length of the blocking refresh. The lock is acquired with a timeout, so the system drops
         * it even if refreshDataSync is still blocked; for example, waitTimeInSecs 3 gives 3000
         * ms. Release is wrapped because releasing a timed lock that has already expired can
         * throw.
         */
        private fun GameDataReqService.runRefreshWithWakeLock(
            context: Context, widgetId: Int, reqFrom: String, extra: Bundle,
            waitTimeInSecs: Int
        ) {
            var wakeLock: PowerManager.WakeLock? = null
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Meemo::Widget")
                // actually the wake lock will be release by itself, but just in case here is timeout protection
                lock.acquire(waitTimeInSecs * 1000L)
                // Assigned only after acquire succeeds, so the finally block never releases a lock
                // that was not acquired.
                wakeLock = lock
                refreshDataSync(context, widgetId, reqFrom, extra)
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                runCatching { wakeLock?.release() }.onFailure { it.printStackTrace() }
            }
        }

        /**
         * Counts the latch down first, so the worker thread blocked in refreshDataSync resumes as
         * soon as this main-thread task runs, and then broadcasts. The bundle is copied before
         * sub_type is set to net_req, so the caller's bundle is not modified.
         */
        private fun postUpdateAfterLatch(
            syncLatch: CountDownLatch,
            widgetType: WidgetCommonType.WidgetInternalType,
            widgetId: Int,
            extra: Bundle,
            context: Context,
            replyData: String?,
            from: String
        ) {
            syncLatch.countDown()
            TLog.d(TAG, "$widgetType final latch countDown(${syncLatch.count}) <$widgetType:$widgetId>")
            val bundle = Bundle(extra)
            bundle.putString("sub_type", "net_req")
            sendUpdateWidgetEvent(
                context = context,
                replyData = replyData,
                widgetType = widgetType,
                from = from,
                widgetId = widgetId,
                extra = bundle
            )
        }

        private fun sendBroadcastToWidget(
            context: Context, replyData: String?, clazz: Class<*>, from: String,
            ids: IntArray, isRefreshAction: Boolean, extra: Bundle?
        ) {
            val component = ComponentName(context, clazz)
            sendBroadcastIntent(context, replyData, component, from, ids, isRefreshAction, extra)
        }

        /**
         * Builds an explicit-component ACTION_APPWIDGET_UPDATE intent carrying the reply, the
         * origin, the refresh flag and the target ids. The extra bundle is merged last, so any key
         * it shares with these, such as from, overwrites the value set above.
         */
        private fun  sendBroadcastIntent(context: Context,
                                         replyData: String?,
                                         component: ComponentName,
                                         from: String,
                                         ids: IntArray,
                                         isRefreshAction: Boolean,
                                         extra: Bundle?)
        {
            val intent = Intent()
            intent.component = component
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("reply_data", replyData)
            intent.putExtra("from", from)
            intent.putExtra("is_refresh_action", isRefreshAction)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            extra?.let { intent.putExtras(it) }
            context.sendBroadcast(intent)
        }

        /**
         * 请求不同类型的Widget数据
         */
        fun doRequestData(context: Context, intent: Intent) {
            val from = intent.getStringExtra("from")
            TLog.d(TAG, "doRequestData, from:$from enqueueWork...")
            // JobIntentService expects the same job id for every enqueue to the same service
            // class, so 10001 stays fixed for NetReqJobService; the incoming intent is passed
            // through unchanged.
            JobIntentService.enqueueWork(
                context,
                NetReqJobService::class.java,
                10001,
                intent
            )
        }

        /**
         * May be called from any thread. The whole update, including the latch count-down in
         * postUpdateAfterLatch, is posted to the main looper, so a thread waiting on the latch
         * stays blocked until the main thread runs that task.
         */
        fun notifyUI(
            syncLatch: CountDownLatch, context: Context,
            replyData: String?, widgetType: WidgetCommonType.WidgetInternalType,
            widgetId: Int, from: String = "",
            extra: Bundle
        ) {
            Handler(Looper.getMainLooper()).post {
                postUpdateAfterLatch(
                    syncLatch,
                    widgetType,
                    widgetId,
                    extra,
                    context,
                    replyData,
                    from
                )
            }
        }

        /**
         * Maps the internal widget type to a provider class and a set of ids, then broadcasts.
         * Types not listed fall through to a no-op, and any exception is printed and reported
         * rather than thrown to the caller.
         */
        fun sendUpdateWidgetEvent(
            context: Context, replyData: String?,
            widgetType: WidgetCommonType.WidgetInternalType,
            widgetId: Int, from: String = "", isRefreshAction: Boolean = false,
            extra: Bundle
        ) {
            kotlin.runCatching {
                TLog.d(
                    TAG,
                    "$widgetType sendUpdateWidgetEvent from:$from widgetId:$widgetId refreshAction:$isRefreshAction  pageIndex: ${extra.getInt("page_index")} WIDGET_REPLY_DATA: ${replyData?.length}"
                )
                when (widgetType) {
                    // The three friend variants all render in MeemoAppLargeWidget, so they share
                    // one broadcast to the widget's sibling ids.
                    WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2,
                    WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE,
                    WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW-> {
                        sendBroadcastToWidget(
                            context = context,
                            replyData = replyData,
                            clazz = MeemoAppLargeWidget::class.java,
                            from = from,
                            ids = AppWidgetHelper.getSiblingIds(context, widgetId),
                            isRefreshAction,
                            extra
                        )
                    }

                    WidgetCommonType.WidgetInternalType.TYPE_FRIEND_2x2 -> {
                        // The provider class is looked up from the widget id; when it resolves to
                        // null, nothing is sent.
                        val clazz = AppWidgetHelper.getWidgetClassById(context, widgetId)
                        val ids = AppWidgetHelper.getSiblingIds(context, widgetId)
                        TLog.d(
                            TAG,
                            "sendUpdateWidgetEvent widgetType ids:${ids.contentToString()}  widgetInfo:${clazz}"
                        )
                        if (clazz != null) {
                            sendBroadcastToWidget(
                                context = context,
                                replyData = replyData,
                                clazz = clazz,
                                from = from,
                                ids = ids,
                                isRefreshAction,
                                extra
                            )
                        }
                    }

                    WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD -> {
                        val clazz = AppWidgetHelper.getWidgetClassById(context, widgetId)

                        TLog.d(
                            TAG,
                            "sendUpdateWidgetEvent TYPE_BATTLE_RECORD widgetId:$widgetId from:$from clazz:$clazz"
                        )
                        // A battle record shown inside the large app widget updates every instance
                        // of that provider, as listed by AppWidgetManager, rather than only the
                        // siblings. Otherwise the standalone battle provider gets the sibling ids.
                        if (clazz == MeemoAppLargeWidget::class.java) {
                            val ids = AppWidgetManager.getInstance(context)
                                .getAppWidgetIds(ComponentName(context, clazz))
                            TLog.d(
                                TAG,
                                "sendUpdateWidgetEvent combine app widget ids:${ids.contentToString()}"
                            )
                            sendBroadcastToWidget(
                                context = context,
                                replyData = replyData,
                                clazz = MeemoAppLargeWidget::class.java,
                                from = from,
                                ids = ids,
                                isRefreshAction,
                                extra
                            )
                        } else {
                            sendBroadcastToWidget(
                                context = context,
                                replyData = replyData,
                                clazz = MeemoBattleWidget::class.java,
                                from = from,
                                ids = AppWidgetHelper.getSiblingIds(context, widgetId),
                                isRefreshAction,
                                extra
                            )
                        }
                    }

                    WidgetCommonType.WidgetInternalType.TYPE_PK -> {
                        // A non-positive id is only logged; the broadcast still goes out with that
                        // single id.
                        if (widgetId <= 0) {
                            TLog.e(
                                TAG,
                                "PK widgetAppId($widgetId) should not be less then 0"
                            )
                        }

                        sendBroadcastToWidget(
                            context = context,
                            replyData = replyData,
                            clazz = MeemoPopularVSWidget::class.java,
                            from = from,
                            ids = intArrayOf(widgetId),
                            isRefreshAction,
                            extra
                        )
                    }

                    WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL -> {
                        sendBroadcastToWidget(
                            context = context,
                            replyData = replyData,
                            clazz = CommercialWidget::class.java,
                            from = from,
                            ids = AppWidgetHelper.getSiblingIds(context, widgetId),
                            isRefreshAction,
                            extra
                        )
                    }

                    WidgetCommonType.WidgetInternalType.TYPE_ACTIVITY -> {
                        // Targets come from the calendar helper's own ids and component, and
                        // widgetId is used only for logging; with no calendar widget placed, the
                        // broadcast is skipped.
                        val calendarWidgetIds = CalendarWidgetHelper.getWidgetIds(context)
                        TLog.d(TAG, "sendUpdateWidgetEvent TYPE_ACTIVITY widgetId:$widgetId ids:${calendarWidgetIds.contentToString()}")
                        if (calendarWidgetIds.isEmpty()) {
                            TLog.w(TAG, "no calendar widget on screen, skip update")
                        } else {
                            sendBroadcastIntent(context,
                                replyData,
                                CalendarWidgetHelper.getComponentName(context),
                                from,
                                calendarWidgetIds,
                                isRefreshAction,
                                extra)
                        }
                    }

                    else -> {}
                }
            }.onFailure {
                it.printStackTrace()
                ErrorLog.report(TAG, it)
            }
        }
    }

    /**
     * Sent as md5 in the request body only when Md5Switch is enabled.
     */
    abstract fun getRequestMd5(widgetId: Int): String

    /**
     * requestIfNeeded flips this from false to true to claim the request slot for widgetId;
     * nothing in this class sets it back.
     */
    abstract fun getRequestStatus(widgetId: Int): AtomicBoolean
    /**
     * Receives the latch from refreshDataSync, whose thread waits until it reaches zero. On this
     * path requestIfNeeded does not count it down, so an implementation has to, as
     * postUpdateAfterLatch does via notifyUI.
     */
    abstract fun doRequest(
        context: Context, latch: CountDownLatch, from: String, widgetId: Int,
        requestToken: RequestToken?, widgetType: WidgetCommonType.WidgetInternalType
    )

    abstract fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType

    /**
     * requestIfNeeded and frequencyCheckPass treat an empty result as having no cache.
     */
    abstract fun getCacheRsp(widgetId: Int): String

    /**
     * When this is false, requestIfNeeded releases the latch and returns without any broadcast.
     */
    abstract fun hasWidgetAdded(context: Context): Boolean

    /**
     * The default does nothing; requestIfNeeded calls it on logout unless clear_cache_on_logout is
     * configured as false.
     */
    open fun clearCacheOnLogout() {

    }

    /**
     * Collects the fields common to every widget type, and subclasses may override it to add more.
     * Standby is the bucket as a string, and a null install version becomes an empty string.
     * combineWidgets holds the fixed COMBINE_WIDGET_FRIEND_BATTLE value only when the combine
     * config is on, and md5 is added only under Md5Switch.
     */
    open fun getReqBody(context: Context, widgetId: Int): MutableMap<String, Any> {
        val requestMd5 = getRequestMd5(widgetId)
        val widgetSize = AppWidgetHelper.getWidgetTypeEnum(context, widgetId)
        val standbyBucket = DeviceUtils.getStandbyBucket(context)
        val installVersion = WidgetInstallHelper.getWidgetInstallVersion(getWidgetInternalType())

        val reqBody = mutableMapOf<String, Any>(
            "standby" to "$standbyBucket",
            "size" to widgetSize,
            "widgetInstallVersion" to (installVersion ?: "")
        )

        if (WidgetConfigMgr.combineWidget()) {
            reqBody[COMBINE_WIDGET_REQ_KEY] = COMBINE_WIDGET_FRIEND_BATTLE
        }

        TLog.d(
            TAG,
            "${getWidgetInternalType()} request md5:$requestMd5 widgetSize:$widgetSize widgetInstallVersion:$installVersion"
        )
        if (Md5Switch.isEnabled()) {
            reqBody["md5"] = requestMd5
        }
        return reqBody
    }

    fun refreshDataAsync(
        context: Context, widgetId: Int, from: String,
        extra: Bundle
    ) {
        TLog.d(TAG, "${getWidgetInternalType()} widgetId:$widgetId refreshDataAsync from: $from ...")
        // The work runs on a worker of the shared pool (idle workers end) and this method returns at once.
        ThreadUtils.execute {
            runRefreshSync(context, widgetId, from, extra)
        }
    }

    fun refreshDataAsyncWithWakeLock(
        context: Context, widgetId: Int, from: String,
        extra: Bundle
    ) {
        // The wake-lock timeout is 3 seconds unless configured.
        val waitTimeInSecs = WidgetConfigMgr.optInt("wake_lock_timeout_in_secs", 3)
        TLog.d(
            TAG,
            "${getWidgetInternalType()} refreshDataAsyncWithWakeLock from: $from ..."
        )
        // Set on the calling thread before the work is queued, so extra is initialized even before
        // refreshDataSync stores it again on the pool thread.
        this.extra = extra
        ThreadUtils.execute {
            this.runRefreshWithWakeLock(context, widgetId, from, extra, waitTimeInSecs)
        }
    }

    /**
     * The config key is built from the enum name; for example, TYPE_PK reads
     * TYPE_PK_req_interval_ms. The default -1, or any value up to 0, turns throttling off in
     * frequencyCheckPass.
     */
    open fun getAlarmNetReqInterval(): Int {
        return WidgetConfigMgr.optInt(getWidgetInternalType().name + "_req_interval_ms", -1)
    }

    /**
     * Blocks the calling thread, without a time limit, until the latch reaches zero.
     * requestIfNeeded counts it down itself on every early exit and hands it to doRequest
     * otherwise; AppInfoUtils.ensureInit runs before any of the checks.
     */
    fun refreshDataSync(context: Context, widgetId: Int, from: String, extra: Bundle) {
        runCatching {
            this.extra = extra
            val latch = CountDownLatch(1)
            AppInfoUtils.ensureInit()
            requestIfNeeded(context, latch, widgetId, from, extra)
            latch.await()
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Returns false only when an interval is configured, the last success is closer than that
     * interval, the call came from alarm and a cache exists. For example, an interval of 300000 ms
     * and a success 120000 ms ago give 120000 < 300000, so an alarm call with a cache is refused,
     * while a call from elsewhere still passes. abs() also treats a last-success time in the
     * future as recent, and if the check throws, it logs and passes.
     */
    open fun frequencyCheckPass(
        lastSucReqUtc: Long,
        reqFrom: String,
        cachedRsp: String,
        widgetId: Int
    ): Boolean {
        runCatching {
            val reqInterval = getAlarmNetReqInterval()
            val reqTooFreq =
                (reqInterval > 0) && abs(lastSucReqUtc - System.currentTimeMillis()) < reqInterval
            if (reqTooFreq && reqFrom == "alarm" && cachedRsp.isNotEmpty()) {
                TLog.i(
                    TAG,
                    " ${getWidgetInternalType()}<$widgetId> req too freq($reqInterval), will return cache"
                )
                // Because runCatching is inline, this return leaves frequencyCheckPass itself.
                return false
            }
        }.onFailure { it.printStackTrace()
            TLog.e(TAG, "", it)
        }
        return true
    }

    /**
     * 请求更新数据
     * @param context Context
     * @param latch CountDownLatch
     * @param widgetId Int
     * @param reqFrom String
     * @param extra Bundle
     * - 更新策略
     * 未登录时清空缓存并通知界面
     * 系统更新请求且缓存有效、请求过于频繁或断网时使用缓存
     * 已有请求在进行中时取消本次请求
     * 否则发起新请求
     */
    private fun requestIfNeeded(
        context: Context,
        latch: CountDownLatch,
        widgetId: Int,
        reqFrom: String,
        extra: Bundle
    ) {
        // Each early return inside runCatching exits requestIfNeeded directly, and each one counts
        // the latch down before or right after its broadcast. If anything throws, onFailure counts
        // down, which has no effect when the count is already zero.
        runCatching {
            val widgetType = getWidgetInternalType()
            val widgetAdded = hasWidgetAdded(context)
            if (!widgetAdded) {
                TLog.w(TAG, "$widgetType widget was not install, return")
                latch.countDown()
                return
            }

            if (TextUtils.isEmpty(AuthUtil.getSnsInfo())) {
                if(WidgetConfigMgr.optBool("clear_cache_on_logout", true)){
                    clearCacheOnLogout()
                    TLog.i(TAG, "[LogoutDbg] $widgetType sns empty, clearCacheOnLogout + sendUpdateWidgetEvent(null)")
                }
                // Here the latch is released before the broadcast, and the broadcast carries null
                // replyData.
                latch.countDown()
                sendUpdateWidgetEvent(
                    context = context,
                    replyData = null,
                    widgetType = widgetType,
                    from = reqFrom,
                    widgetId = widgetId,
                    extra = extra
                )
                return
            }

            val lastSucReqUtc = WidgetAlarmMgr.getLastSucReqTime(widgetType, widgetId)
            val cacheRsp = getCacheRsp(widgetId)
            kotlin.runCatching {
                // The cache counts as fresh within one minute either side of now; for example, a
                // success 40000 ms ago gives 40000 < 60000. It is served only for
                // update_widget_data calls with a non-empty cache, and if this block fails, the
                // flow falls through to the later checks.
                val cacheValid = abs(lastSucReqUtc - System.currentTimeMillis()) < 60 * 1000
                TLog.d(
                    TAG,
                    "$widgetType lastSucReqUtc:${DateFormatter.format(lastSucReqUtc)} now:${
                        DateFormatter.format(
                            System.currentTimeMillis()
                        )
                    } cacheValid:$cacheValid"
                )
                if (cacheRsp.isNotEmpty() && reqFrom == "update_widget_data" && cacheValid) {
                    TLog.d(
                        TAG,
                        "system update req ($widgetType) and cache valid, will return cache"
                    )
                    sendUpdateWidgetEvent(
                        context = context,
                        replyData = cacheRsp,
                        widgetType = widgetType,
                        from = reqFrom,
                        widgetId = widgetId,
                        extra = extra
                    )
                    latch.countDown()
                    // Returns from requestIfNeeded, not just from the inner runCatching.
                    return
                }
            }.onFailure {
                it.printStackTrace()
                TLog.e(TAG, "", it)
            }

            val testPass = frequencyCheckPass(lastSucReqUtc, reqFrom, cacheRsp, widgetId)
            if (!testPass) {
                TLog.d(
                    TAG,
                    "$widgetType frequency check failed, return lastSucReqUtc:${
                        DateUtils.formatDateTime(
                            context,
                            lastSucReqUtc,
                            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
                        )
                    }"
                )
                // Broadcasts the same cache that frequencyCheckPass examined; the base check
                // refuses only when that cache is non-empty.
                sendUpdateWidgetEvent(
                    context = context,
                    replyData = cacheRsp,
                    widgetType = widgetType,
                    from = reqFrom,
                    widgetId = widgetId,
                    extra = extra
                )
                latch.countDown()
                return
            }

            // When offline, the current cache is broadcast even if it is empty, and no request is
            // made.
            if (AppWidgetHelper.isNetworkDisConnected(context)) {
                TLog.i(
                    TAG,
                    "$widgetType no network, return cache, widgetId:$widgetId cachedRsp:${cacheRsp.length}"
                )
                sendUpdateWidgetEvent(
                    context = context,
                    replyData = cacheRsp,
                    widgetType = widgetType,
                    from = reqFrom,
                    widgetId = widgetId,
                    extra = extra
                )
                latch.countDown()
                return
            }

            val isRequesting = getRequestStatus(widgetId)
            // compareAndSet lets exactly one caller claim each status flag. A losing call only
            // releases its latch, with no broadcast, and the id in its log is the current global
            // counter.
            if (!isRequesting.compareAndSet(false, true)) {
                TLog.i(
                    TAG, "$widgetType start request reqFrom:$reqFrom. canceled: " +
                            "'This call is cancelled because there is a request (${mReqId.get()}) in progress'."
                )
                latch.countDown()
                return
            }

            // Incremented only after the slot is claimed, so refused or cached calls do not
            // advance the id.
            mReqId.addAndGet(1)
            TLog.i(
                TAG,
                "$widgetType start request reqFrom:$reqFrom reqId:${mReqId.get()} " +
                        "page:${extra.getInt("page_index")} <$widgetType: $widgetId> mIsRequesting:${isRequesting.get()}..."
            )

            // From here the latch belongs to doRequest; requestIfNeeded counts it down only if
            // this call throws.
            doRequest(context, latch, reqFrom, widgetId, null, widgetType)
        }.onFailure {
            TLog.e(TAG, "${getWidgetInternalType()}  request error", it)
            latch.countDown()
        }
    }

    /**
     * Written by every refresh entry point before a request starts; reading it before any refresh
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var extra: Bundle

}
