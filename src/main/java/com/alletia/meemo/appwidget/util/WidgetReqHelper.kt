/*
 * Sends widget data requests to the request service for each kind of installed widget, either for
 * all widgets at once or for one widget on a manual refresh or page turn. For full refreshes,
 * collectTasks builds a list of service and widget id pairs from the widgets found on the home
 * screen. The two full-refresh entry points run that same list through either the async wake-lock
 * call or the sync call. Manual refresh and pagination skip the list and pick one service from the
 * widget type, the smart-widget and combine-widget switches and values in the extra Bundle. The
 * helper keeps no state of its own: each call reads the config again and creates new service
 * objects.
 */
package com.alletia.meemo.appwidget.util

import android.content.Context
import android.os.Bundle

import calendar.CalendarWidgetHelper
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.MeemoAppSmallWidget
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.battle.BattleReqService
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.calendar.ActivityWidgetReqService
import com.alletia.meemo.appwidget.combine.CombineWidgetHelper
import com.alletia.meemo.appwidget.commercial.CommercialReqService
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.friend.LargeFriendReqService
import com.alletia.meemo.appwidget.friend.SmallFriendReqService
import com.alletia.meemo.appwidget.pk.PkInfoReqService
import com.alletia.meemo.appwidget.smartwidget.ACCompanyWidgetReqService

/**
 * 数据请求分发中心
 *
 * 职责：
 * 1. 刷新入口：refreshAllWidgetDataASyncWithWakeLock / refreshDataSync
 * 2. 手动刷新入口：manualRefresh（内部针对单个 Widget 精准请求 + UI 更新）
 * 3. 分页请求入口：paginationRefresh（内部精准翻页请求）
 *
 * 服务映射参考：
 * - [ACCompanyWidgetReqService]（智能组件）
 * - [LargeFriendReqService]（大组件-好友）
 * - [BattleReqService]（大组件-节奏）
 * - [SmallFriendReqService]（小组件）
 * - [PkInfoReqService]（人气PK）
 *
 */
object WidgetReqHelper {
    const val TAG = "WidgetReqHelper"

    /**
     * 收集当前已添加到桌面的所有 Widget 及其刷新任务列表。
     *
     */
    private fun collectTasks(context: Context): List<RefreshTask> {
        // The switch is read once per collection, so the large widget and the later steps see one
        // consistent value.
        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()
        val tasks = mutableListOf<RefreshTask>()

        // ===== 大组件 =====
        val largeId = AppWidgetHelper.getPartialWidgetId(context, MeemoAppLargeWidget::class.java)
        // Only one large widget id is used, and the smart switch takes priority over combine mode.
        // In combine mode a task is added only for a stored battle record type; for example, with
        // combine on and stored type TYPE_FRIEND_WOW, the large widget gets no task. The friend
        // service runs only when combine is off or the stored type is TYPE_FRIEND_4x2.
        if (largeId != null) {
            val storedWidget = CombineWidgetHelper.getStoredWidget()
            TLog.d(TAG, "collectTasks largeId:$largeId storedType:$storedWidget enableSmartWidget:$enableSmartWidget")
            if (enableSmartWidget) {
                tasks.add(RefreshTask(ACCompanyWidgetReqService(), largeId))
            } else if (
                WidgetConfigMgr.combineWidget() &&
                storedWidget != WidgetInternalType.TYPE_FRIEND_4x2
            ) {
                if (storedWidget == WidgetInternalType.TYPE_BATTLE_RECORD) {
                    tasks.add(RefreshTask(BattleReqService(), largeId))
                }
            } else {
                tasks.add(RefreshTask(LargeFriendReqService(), largeId))
            }
        } else {
            TLog.e(TAG, "no large friend widget installed, skip refresh")
        }

        // ===== 小组件 =====
        val smallId = AppWidgetHelper.getPartialWidgetId(context, MeemoAppSmallWidget::class.java)
        // The small widget always gets the small friend service, whatever the smart or combine
        // switches say.
        if (smallId != null) {
            tasks.add(RefreshTask(SmallFriendReqService(), smallId))
        }

        // ===== 人气PK =====
        val pkWidgetIds = AppWidgetHelper.getPkWidgetIds(context)
        // Each PK widget id gets its own task, while the other kinds contribute at most one id
        // each.
        pkWidgetIds.forEach { pkId ->
            tasks.add(RefreshTask(PkInfoReqService(), pkId))
        }

        // ===== 节奏榜 =====
        val battleId = AppWidgetHelper.getPartialWidgetId(context, MeemoBattleWidget::class.java)
        // The standalone battle widget gets its own task even if the combined large widget already
        // added a battle task, so one pass can refresh battle data for two ids.
        if (battleId != null) {
            tasks.add(RefreshTask(BattleReqService(), battleId))
        } else {
            TLog.d(TAG, "no battle widget installed, skip refresh")
        }

        // ===== 商业 =====
        val commercialId = AppWidgetHelper.getPartialWidgetId(context, CommercialWidget::class.java)
        if (commercialId != null) {
            tasks.add(RefreshTask(CommercialReqService(), commercialId))
        } else {
            TLog.d(TAG, "no commercial widget installed, skip refresh")
        }

        // ===== 活动日历 =====
        val actIds = CalendarWidgetHelper.getWidgetIds(context)
        if (actIds.isNotEmpty()) {
            // Only the first calendar widget id gets a task; any further calendar ids are not
            // passed here.
            tasks.add(RefreshTask(ActivityWidgetReqService(), actIds.first()))
        } else {
            TLog.d(TAG, "no calendar widget installed, skip refresh")
        }

        TLog.d(TAG, "collectTasks total:${tasks.size} tasks:${tasks.map { "${it.service.getWidgetInternalType()}:${it.widgetId}" }}")
        return tasks
    }

    /**
     * 分发所有 Widget 的数据刷新请求。
     * 只为已添加到桌面的 Widget 下发请求。
     *
     * @param reqFrom 触发来源，默认为空字符串
     * @param extra   附加参数，沿调用链传递
     */
    fun refreshAllWidgetDataASyncWithWakeLock(context: Context, reqFrom: String = "", extra: Bundle) {
        // Each service is called in turn on the calling thread, and the log counts dispatched
        // tasks, not finished ones.
        val tasks = collectTasks(context)
        tasks.forEach { task ->
            task.service.refreshDataAsyncWithWakeLock(context, task.widgetId, reqFrom, extra)
        }
        TLog.d(TAG, "refreshAllWidgetDataASyncWithWakeLock completed, ${tasks.size} tasks dispatched")
    }

    /**
     * This uses the same task list as the async entry point but calls each service's sync method
     * in sequence. Total time is the sum of all requests, and an exception from one service stops
     * the tasks after it.
     */
    fun refreshDataSync(applicationContext: Context, from: String = "", extra: Bundle) {
        val tasks = collectTasks(applicationContext)
        tasks.forEach { task ->
            task.service.refreshDataSync(applicationContext, task.widgetId, from, extra)
        }
        TLog.d(TAG, "refreshDataSync completed, ${tasks.size} tasks executed")
    }

    /**
     * This is the manual route for large-widget friend types, and it differs from collectTasks.
     * With the smart switch off, the friend service always runs. In combine mode, a net-error
     * refresh also requests battle data for the same widget id.
     */
    private fun refreshLargeFriend(
        context: Context, widgetId: Int, reqFrom: String, extra: Bundle, enableSmartWidget: Boolean
    ) {
        if (enableSmartWidget) {
            ACCompanyWidgetReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
        } else {
            LargeFriendReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            if (WidgetConfigMgr.combineWidget() && isNetErrorRefresh(extra)) {
                BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            }
        }
    }

    /**
     * 判断本次手动刷新是否由网络错误触发。
     *
     * Bundle 的 "extra" 字段为 JSON，其中 origin=net_error 表示由网络错误触发，
     * 此时合并组件需要同时兜底请求节奏榜数据。
     */
    fun isNetErrorRefresh(extra: Bundle): Boolean {
        // Example: an "extra" string of {"origin":"net_error"} returns true. A missing key gives
        // null, which Gson parses to a null map, so the result is false. Malformed JSON throws, is
        // caught, and also returns false.
        return try {
            val jsonStr = extra.getString("extra")
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type that
            // Gson needs; a new Gson and type are built on every call.
            val type = object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type
            val extraMap: Map<String, String>? = com.google.gson.Gson().fromJson<Map<String, String>>(jsonStr, type)
            extraMap?.get("origin") == "net_error"
        } catch (e: Throwable) {
            TLog.w(TAG, "isNetErrorRefresh parse error: ${e.message}")
            false
        }
    }

    /**
     * 节奏榜刷新路由：
     * - smartWidget=true：按 appWidgetId 分流（large -> 智能组件，其他 -> 节奏榜）
     * - smartWidget=false：统一走节奏榜
     */
    private fun refreshBattleOrCompany(
        context: Context, widgetId: Int, reqFrom: String, extra: Bundle, enableSmartWidget: Boolean
    ) {
        // With the smart switch on, the id is resolved to its widget class. A battle record type
        // on the large widget then goes to the smart service, matching collectTasks, while the
        // standalone battle widget keeps the battle service.
        if (enableSmartWidget) {
            val widgetClass = AppWidgetHelper.getWidgetClassById(context, widgetId)
            if (widgetClass == MeemoAppLargeWidget::class.java) {
                ACCompanyWidgetReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            } else {
                BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            }
        } else {
            BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
        }
    }

    /**
     * 根据 widgetType 精准分发单个 Widget 的手动刷新请求，并按配置下发 UI 更新事件。
     */
    fun manualRefresh(
        context: Context, type: WidgetInternalType?, widgetId: Int, reqFrom: String, extra: Bundle
    ) {
        // The switch is read once and passed to both routing helpers, so they see the same value.
        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()
        TLog.d(TAG, "manualRefresh widgetType:$type widgetId:$widgetId enableSmartWidget:$enableSmartWidget")

        // 配置开关开启且 widgetType 可识别时，下发 UI 更新事件通知表现层
        trySendManualRefreshUIEvent(context, type, widgetId, extra)

        // The UI event is sent before any request starts. A null type still reaches the else
        // branch and only logs.
        when (type) {
            // All three friend layouts share the large-widget route.
            WidgetInternalType.TYPE_FRIEND_4x2, WidgetInternalType.TYPE_FRIEND_LEISURE, WidgetInternalType.TYPE_FRIEND_WOW ->
                refreshLargeFriend(context, widgetId, reqFrom, extra, enableSmartWidget)
            WidgetInternalType.TYPE_BATTLE_RECORD ->
                refreshBattleOrCompany(context, widgetId, reqFrom, extra, enableSmartWidget)
            WidgetInternalType.TYPE_FRIEND_2x2 ->
                SmallFriendReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            // The widgetId argument is not used here: every installed PK widget is refreshed, so a
            // manual refresh on one PK widget updates them all.
            WidgetInternalType.TYPE_PK -> {
                val pkWidgetIds = AppWidgetHelper.getPkWidgetIds(context)
                pkWidgetIds.forEach { pkId ->
                    PkInfoReqService().refreshDataAsyncWithWakeLock(context, pkId, reqFrom, extra)
                }
            }
            WidgetInternalType.TYPE_COMMERCIAL ->
                CommercialReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            WidgetInternalType.TYPE_ACTIVITY ->
                ActivityWidgetReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            else -> TLog.w(TAG, "manualRefresh unknown widgetType:$type, skip")
        }
    }

    /**
     * 根据 widgetType 精准分发分页翻页请求。
     * 智能组件走智能组件服务；合并组件的 battle_tab 走节奏榜，其余走好友榜。
     */
    fun paginationRefresh(
        context: Context, type: WidgetInternalType?, widgetId: Int, reqFrom: String, extra: Bundle
    ) {
        // Non-page actions are rejected first, so no config is read and nothing is written into
        // extra.
        if (!PageUtil.isPageAction(reqFrom)) {
            TLog.e(TAG, "paginationRefresh only support page action, current:$reqFrom")
            return
        }

        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()
        // tabKey is null when the key is absent, and null never equals "battle_tab", so such
        // requests fall through to the friend service.
        val tabKey = extra.getString("common_page_index")
        TLog.d(TAG, "paginationRefresh widgetType:$type widgetId:$widgetId tabKey:$tabKey enableSmartWidget:$enableSmartWidget")

        val reqService = selectPaginationService(enableSmartWidget, type, tabKey, extra)
        reqService.refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
    }

    /**
     * The checks run in order: smart switch, then combine mode with the battle tab, then the
     * friend service as the default. Example: with smart off, combine on and tabKey "battle_tab",
     * the battle service is returned; any other or null tabKey returns the friend service.
     */
    private fun selectPaginationService(
        enableSmartWidget: Boolean, type: WidgetInternalType?, tabKey: String?, extra: Bundle
    ): GameDataReqService {
        // This changes the caller's Bundle, and the ordinal depends on the declaration order of
        // WidgetInternalType, so reordering that enum changes the value sent.
        if (enableSmartWidget) {
            // 将组件类型序号写入 extra，供智能组件服务使用（类型未知时为 -1）
            extra.putInt("widget_type_ordinal", type?.ordinal ?: -1)
            return ACCompanyWidgetReqService()
        }

        // ===== 合并小组件：battle_tab 走节奏榜，其余走好友榜 =====
        if (WidgetConfigMgr.combineWidget() && tabKey == "battle_tab") {
            return BattleReqService()
        }

        return LargeFriendReqService()
    }

    /**
     * 手动刷新时下发UI更新事件，通知表现层更新状态。
     *
     * 检查 `manual_refresh_update_ui` 配置开关，关闭时直接跳过。
     */
    private fun trySendManualRefreshUIEvent(
        context: Context, type: WidgetInternalType?, widgetId: Int, extra: Bundle
    ) {
        // The switch defaults to off when the config key is missing.
        if (!WidgetConfigMgr.optBool("manual_refresh_update_ui", false)) {
            return
        }
        if (type == null) {
            TLog.w(TAG, "trySendManualRefreshUIEvent widgetType is null, skip")
            return
        }
        // The event carries the source "manual" and the same extra Bundle that the following
        // request receives.
        GameDataReqService.sendUpdateWidgetEvent(context, null, type, widgetId, "manual", true, extra)
    }

    // ============ 内部数据结构 ============

    private data class RefreshTask(val service: GameDataReqService, val widgetId: Int)
}
