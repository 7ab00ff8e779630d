/*
 * Builds RemoteViews for a combined home-screen widget that switches between a friend page and a
 * battle page, and remembers which page is shown. The current page is stored as a
 * WidgetInternalType ordinal under CUR_WIDGET in MMKV. getPageWidget and markDefaultWidgetView
 * write it, and getStoredWidget reads it back, falling back to the friend type. bindFriendWidget
 * and bindBattleWidget fill each page's views. Friend images download either all at once and in
 * parallel (syncDownload) or one by one asynchronously, and parallel results are applied on the
 * main thread only if the stored page is still a friend type. bindPageWidgetAction turns the page
 * indicators into broadcasts to UserActionReceiver, then sets the indicator highlight and red
 * dots.
 */
package com.alletia.meemo.appwidget.combine

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import com.alletia.avif.CloudInfinite
import com.alletia.avif.CloudInfinite.ImageDownloadTask
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.base.WidgetMsg
import com.alletia.meemo.appwidget.battle.Battle
import com.alletia.meemo.appwidget.battle.BattleWidgetHelper
import com.alletia.meemo.appwidget.friend.WidgetActivity
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.appwidget.util.PageUtil
import com.alletia.meemo.utils.MMKVUtil

/**
 * All members are constants or functions, so the only state kept between calls is the CUR_WIDGET
 * entry in MMKV.
 */
object CombineWidgetHelper {

    /**
     * Passed as the "sub_type" value in jump URIs and in the path maps given to
     * BattleWidgetHelper.
     */
    const val COMBINE_WIDGET_ID = "merge_friend_battle"
    /**
     * Added to appWidgetId to make the request code for the battle background click, so each
     * widget instance gets its own PendingIntent.
     */
    const val ALL_IN_ONE_BATTLE_GLOBAL_LAYOUT_REQ_CODE = 4110
    /**
     * Values of the "common_page_index" extra; getPageWidget and isTabChanged map the friend and
     * battle tabs to TYPE_FRIEND_4x2 and TYPE_BATTLE_RECORD.
     */
    const val PAGE_TAB_FRIEND = "friend_tab"
    const val PAGE_TAB_BATTLE = "battle_tab"
    const val PAGE_TAB_SMART = "smart_widget_tab"
    const val PAGE_TAB_SMART_JUMP = "smart_widget_jump"

    const val REQ_CODE_OPERATE_CARD = 4800
    const val REQ_CODE_CLOSE_CARD = 4600

    const val REQ_CODE_SMART_WIDGET_CARD_JUMP = 4860
    const val REQ_CODE_SMART_WIDGET_CARD_JUMP_PAGINATION = 4850
    const val REQ_CODE_SMART_WIDGET_PAGINATION = 4444
    /**
     * Both pagination codes below are passed to SmartWidgetHelper.bindPageWidgetAction: one for
     * the leisure online-friends strip and one for welcome-mode cards.
     */
    const val REQ_CODE_LEISURE_MODE_ONLINE_FRIENDS_PAGINATION = 4555
    const val REQ_CODE_LEISURE_MODE_WELCOME_PAGINATION = 4777
    /**
     * MMKV key whose int value is the ordinal of the WidgetInternalType currently shown.
     */
    const val CUR_WIDGET = "cur_widget"

    /**
     * Collects one ImageDownloadTask per non-empty URL and hands them all to
     * CloudInfinite.syncConcurrentDownload. The callback receives a map from view id to a nullable
     * bitmap. Only non-null bitmaps are set, and then the widget is pushed with
     * customUpdateWidget. The stored page is read when the download finishes, not when it starts,
     * so if the user switches to a non-friend page in the meantime, the stale images are not
     * applied.
     */
    fun syncDownload(
        context: Context,
        remoteView: RemoteViews,
        reply: WidgetReply?,
        appWidgetId: Int,
    ) {
        // Each missing value becomes "" and so produces no task; with all five missing the task
        // list is empty.
        val bg = reply?.config?.bigBackground ?: ""
        val giftIcon = reply?.activity?.img ?: ""
        val rightImg = reply?.config?.imageLayers?.firstOrNull() ?: ""
        val bgImage = reply?.card?.firstOrNull()?.messageCard?.bgImage ?: ""
        val userStatIcon = reply?.friends?.userStatIcon ?: ""
        // 封装任务
        val tasks = buildList {
            // 大背景
            if (bg.isNotEmpty()) {
                // The background task passes null width and height, and passes the dp_200 size in
                // the same position where the online-friend tasks pass their radius.
                add(
                    ImageDownloadTask(
                        bg,
                        R.id.iv_widget_friend_large_bg,
                        null,
                        null,
                        context.resources.getDimensionPixelSize(R.dimen.dp_200),
                        WidgetImageFailedScene.FRIEND_BG,
                    )
                )
            }
            // 活动卡片
            if (giftIcon.isNotEmpty()) {
                val size = context.resources.getDimensionPixelSize(R.dimen.dp_55)
                add(
                    ImageDownloadTask(
                        giftIcon,
                        R.id.v_avatar_1_giftcard,
                        size,
                        size,
                        1,
                        WidgetImageFailedScene.FRIEND_BADGE
                    )
                )
            }
            // 右下角图标
            if (rightImg.isNotEmpty()) {
                val size = context.resources.getDimensionPixelSize(R.dimen.dp_29)
                add(
                    ImageDownloadTask(
                        rightImg,
                        R.id.iv_giftcard_bg,
                        size,
                        size,
                        1,
                        WidgetImageFailedScene.FRIEND_BADGE
                    )
                )
            }
            // 贵族图标
            if (userStatIcon.isNotEmpty()) {
                val size = context.resources.getDimensionPixelSize(R.dimen.dp_27)
                add(
                    ImageDownloadTask(
                        userStatIcon,
                        R.id.iv_noble_icon,
                        size,
                        size,
                        0,
                        WidgetImageFailedScene.FRIEND_BADGE
                    )
                )
                // buildList runs its block right away, so the icon is made visible before any
                // download finishes; a failed download still leaves the slot visible.
                remoteView.setViewVisibility(R.id.iv_noble_icon, View.VISIBLE)
            } else {
                remoteView.setViewVisibility(R.id.iv_noble_icon, View.INVISIBLE)
            }
        }

        CloudInfinite.syncConcurrentDownload(context, tasks) { results ->
            val localIndex = getStoredWidget()
            TLog.d(
                "CombineWidgetHelper",
                "syncDownloadBG concurrent download completed, localIndex:$localIndex" +
                " bg:${results[R.id.iv_widget_friend_large_bg]?.byteCount}" +
                " giftIcon:${results[R.id.v_avatar_1_giftcard]?.byteCount}" +
                " rightImgBmp:${results[R.id.iv_giftcard_bg]?.byteCount}" +
                " userStatIcon:${results[R.id.iv_noble_icon]?.byteCount}"
            )
            // RemoteViews changes and the widget update are posted to the main thread.
            val mainHandler = Handler(Looper.getMainLooper())

            // 处理结果
            if (WidgetConfigMgr.enableSmartWidget()) {
                // In smart-widget mode the leisure friend type also takes the images; the check
                // runs inside the posted block, using the value read above.
                mainHandler.post {
                    // 资源下载完成之后非好友控件，忽略
                    if (WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2 == localIndex
                        || WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE == localIndex) {
                        results.forEach { (viewId, bitmap) ->
                            if (bitmap != null) {
                                remoteView.setImageViewBitmap(viewId, bitmap)
                            }
                        }
                        AppWidgetHelper.customUpdateWidget(context, appWidgetId, remoteView)
                    }
                }
            } else if (WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2 == localIndex) {
                mainHandler.post {
                    results.forEach { (viewId, bitmap) ->
                        if (bitmap != null) {
                            remoteView.setImageViewBitmap(viewId, bitmap)
                        }
                    }
                    AppWidgetHelper.customUpdateWidget(context, appWidgetId, remoteView)
                }
            } else {
                // 资源下载完成之后非本地控件，忽略不用刷新
            }
        }
    }

    /**
     * Asynchronous counterpart of the background task in syncDownload;
     * CloudInfinite.downloadBgAsync receives the widget id so it can apply the image itself.
     */
    private fun downloadBigBackground(reply: WidgetReply?, appWidgetId:Int, context: Context, view: RemoteViews) {
        // 大背景
        val configBigBg = reply?.config?.bigBackground ?: ""
        TLog.d("CombineWidgetHelper", "async download large friend widget($appWidgetId) configBigBg:$configBigBg")
        if (configBigBg.isNotEmpty()) {
            val size = context.resources.getDimensionPixelSize(R.dimen.dp_200)
            CloudInfinite.downloadBgAsync(
                context,
                configBigBg,
                view,
                size,
                R.id.iv_widget_friend_large_bg,
                appWidgetId,
                WidgetImageFailedScene.FRIEND_BG,
            )
        } else {
            TLog.e("CombineWidgetHelper", "large friend widget($appWidgetId) configBigBg is empty")
        }
    }

    /**
     * Asynchronous activity icon. No pixel size is given here, unlike the dp_55 used by the
     * parallel path, and failures are reported under FRIEND_LIST_AVATAR.
     */
    private fun downloadActivityImage(activity: WidgetActivity?, context: Context, view: RemoteViews, appWidgetId: Int) {
        // 活动图标
        val img = activity?.img
        if (!img.isNullOrEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                img,
                view,
                1,
                R.id.v_avatar_1_giftcard,
                appWidgetId,
                WidgetImageFailedScene.FRIEND_LIST_AVATAR,
            )
        }
    }

    /**
     * Asynchronous right-corner image, sized dp_29 by the named width and height arguments; only
     * the first entry of imageLayers is used.
     */
    private fun downloadCommonInfoImage(
        reply: WidgetReply?,
        appWidgetId: Int,
        context: Context,
        view: RemoteViews
    ) {
        val rightImg = reply?.config?.imageLayers?.firstOrNull() ?: ""
        val size = context.resources.getDimensionPixelSize(R.dimen.dp_29)
        TLog.d(
            "CombineWidgetHelper",
            "async download common info img($appWidgetId) rightImg:$rightImg"
        )
        if (rightImg.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                rightImg,
                view,
                1,
                R.id.iv_giftcard_bg,
                appWidgetId,
                WidgetImageFailedScene.FRIEND_BG,
                width = size,
                height = size,
            )
        } else {
            TLog.e("CombineWidgetHelper", "common info img widget($appWidgetId)   is empty")
        }
    }

    /**
     * Null-safe lookup: a null map or a missing key both yield null.
     */
    private fun getWidgetMsg(map: Map<String, WidgetMsg>?, key: String) = map?.get(key)

    /**
     * Shows the gift layout only when the reply has an activity, then sets its text colour, red
     * dot and name. Image loading then runs whether or not an activity exists, because the
     * background and badge come from other parts of the reply.
     */
    private fun bindActivityInfo(
        context: Context,
        view: RemoteViews,
        reply: WidgetReply?,
        appWidgetId: Int
    ) {
        val activity = reply?.activity
        if (activity == null) {
            view.setViewVisibility(R.id.rel_gift_layout, View.GONE)
        } else {
            view.setViewVisibility(R.id.rel_gift_layout, View.VISIBLE)
        }

        // 活动文字显示
        val nameColor = activity?.nameColor ?: ""
        // When parseColor gives null, no colour action is added and the text keeps its existing
        // colour.
        val nameColorInt = ColorUtil.parseColor(nameColor)
        if (nameColorInt != null) {
            view.setTextColor(R.id.tv_giftcard_giftname, nameColorInt)
        }

        // 活动红点
        if (activity?.redDot == 1) {
            view.setViewVisibility(R.id.v_reddot, View.VISIBLE)
        } else {
            view.setViewVisibility(R.id.v_reddot, View.GONE)
        }
        // 文字
        val activityName = activity?.name
        if (activityName != null) {
            view.setTextViewText(R.id.tv_giftcard_giftname, activityName)
        } else {
            // Setting "" clears a name left over from an earlier binding.
            view.setTextViewText(R.id.tv_giftcard_giftname, "")
        }
        // 加载资源
        if (WidgetConfigMgr.optBool("sync_download_bg", true)) {
            syncDownload(context, view, reply, appWidgetId)
        } else {
            downloadActivityImage(activity, context, view, appWidgetId)
            downloadBigBackground(reply, appWidgetId, context, view)
            downloadCommonInfoImage(reply, appWidgetId, context, view)
        }
    }

    /**
     * Returns the "16" entry only when its reddot is 1 and the widget is not already on the battle
     * page. For example, reddot 1 on TYPE_FRIEND_4x2 returns the message; the same message on
     * TYPE_BATTLE_RECORD returns null.
     */
    private fun getBattleRedDotMsg(msgMap: Map<String, WidgetMsg>?, widget: WidgetCommonType.WidgetInternalType): WidgetMsg? {
        // 战斗战绩栏目红点
        val data =  getWidgetMsg(msgMap, "16")
        return if (data?.reddot == 1 && widget != WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD) {
            data
        } else {
            null
        }
    }

    /**
     * Mirror of the battle check for the "2" entry: the dot is suppressed only while
     * TYPE_FRIEND_4x2 is shown.
     */
    private fun getFriendRedDotMsg(msgMap: Map<String, WidgetMsg>?, widget: WidgetCommonType.WidgetInternalType): WidgetMsg? {
        // 社交栏目点状栏目红点
        val data = msgMap?.get("2")
        return if (data?.reddot == 1 && widget != WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) {
            data
        } else {
            null
        }
    }

    private fun hasImageLayers(reply: WidgetReply?): Boolean {
        // Comparing with true turns a null reply, config or list into false.
        return reply?.config?.imageLayers?.isNotEmpty() == true
    }

    /**
     * Binds the background click first, so the page is clickable even while loading. In the
     * loading state the views are pushed to AppWidgetManager here and returned at once. Otherwise
     * the method sets the background image, refresh action and battle content, and returns the
     * views without pushing them itself.
     */
    fun bindBattleWidget (
        context: Context,
        appWidgetId: Int,
        reply: BaseWidgetReply?,
        isLoadingStatus: Boolean,
        remoteViews: RemoteViews
    ): RemoteViews {
        val curWidgetType = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
        // 配置大背景点击
        val defaultJump = reply?.config?.defaultJump
        // The jump URI carries from=global and this widget's sub_type as parameters, along with
        // the stat cookie.
        val defaultJumpUri = AppWidgetHelper.getFinalJumpUri(
            defaultJump,
            reply?.statCookie,
            mapOf("from" to "global", "sub_type" to COMBINE_WIDGET_ID))
        AppWidgetHelper.bindOnClick(
            context,
            remoteViews,
            R.id.battle_bg_layout,
            appWidgetId + ALL_IN_ONE_BATTLE_GLOBAL_LAYOUT_REQ_CODE,
            defaultJumpUri
        )
        // 加载态
        if (isLoadingStatus) {
            TLog.w("CombineWidgetHelper", "$curWidgetType showLoadingStatus bindNormalLayoutRefresh")
            AppWidgetManager.getInstance(context).updateAppWidget(
                appWidgetId,
                remoteViews
            )
            return remoteViews
        }
        // 背景
        val bgUrl = reply?.config?.bigBackground
        // A null or empty URL falls back to the bundled battle drawable instead of downloading.
        if (bgUrl != null && bgUrl.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                bgUrl,
                remoteViews,
                context.resources.getDimensionPixelSize(R.dimen.dp_23),
                R.id.iv_battle_bg_base,
                appWidgetId,
                WidgetImageFailedScene.BATTLE_BG,
            )
        } else {
            TLog.d("CombineWidgetHelper", "battle bg is empty")
            remoteViews.setImageViewResource(
                R.id.iv_battle_bg_base,
                R.drawable.bg_battlerecord_widget_figure
            )
        }
        // 刷新点击
        BattleWidgetHelper.bindNormalLayoutRefresh(context, appWidgetId, remoteViews, false)
        // 跳转
        val paths = mapOf("sub_type" to COMBINE_WIDGET_ID)
        // reply must be a Battle.BattleWidgetReply or null; any other BaseWidgetReply subtype
        // makes this cast throw ClassCastException.
        BattleWidgetHelper.bindBaseInfo(context, remoteViews, appWidgetId, reply as Battle.BattleWidgetReply?, paths)
        BattleWidgetHelper.bindLeftPart(context, remoteViews, appWidgetId, reply, paths)
        return remoteViews
    }

    /**
     * Binding order matters: activity info and its image downloads start before the loading check,
     * so the loading state already shows them. The full path then sets margins and the list, then
     * click actions, refresh, the gift background, cards and finally the leisure online-friends
     * strip. Each branch sets visibility both ways, because the same RemoteViews can carry actions
     * from an earlier mode.
     */
    fun bindFriendWidget(
        context: Context,
        appWidgetId: Int,
        reply: WidgetReply?,
        isLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        isLeisureMode: Boolean,
        isWelcomeMode: Boolean,
        bundle: Bundle? = null,
    ): RemoteViews {
        TLog.d("CombineWidgetHelper", "${WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2} bindContentView isLeisureMode:$isLeisureMode")
        remoteViews.setViewVisibility(R.id.c_card_container, View.VISIBLE)
        bindActivityInfo(context, remoteViews, reply, appWidgetId)
        // 加载态
        if (isLoadingStatus) {
            TLog.d("CombineWidgetHelper", "${WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2} showLoadingStatus bindNormalLayoutRefresh $reply")
            // In the loading state the refresh event is bound with its last flag true; the normal
            // path further down binds it with false.
            AppWidgetHelper.bindRefreshEvent(context, appWidgetId, remoteViews, WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2, false, true)
            return remoteViews
        }
        // 空闲收藏夹态距离顶部间距
        if (isLeisureMode) {
            remoteViews.setViewVisibility(R.id.v_top_margin_6, View.GONE)
            remoteViews.setViewVisibility(R.id.v_top_margin_18_0, View.GONE)
            remoteViews.setViewVisibility(R.id.v_top_margin_18_1, View.GONE)
        } else {
            remoteViews.setViewVisibility(R.id.v_top_margin_6, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.v_top_margin_18_0, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.v_top_margin_18_1, View.GONE)
        }
        // The list view is bound only outside leisure mode and only when a reply exists; otherwise it is hidden.
        if (!isLeisureMode && reply != null) {
            AppWidgetHelper.bindListView(context, remoteViews, appWidgetId, reply)
        } else {
            remoteViews.setViewVisibility(R.id.lv_friend_list, View.GONE)
        }
        // 活动绘制
        val activityParams = mutableMapOf<String, String>()
        if (isLeisureMode) {
            activityParams["scene"] = "accompany_hide"
        } else {
            if (WidgetConfigMgr.enableSmartWidget()) {
                activityParams["scene"] = "accompany_friend"
            }
        }
        if (!isWelcomeMode) {
            // Offsets from appWidgetId give the two open-game clicks different request codes per
            // widget, so their PendingIntents don't replace each other.
            AppWidgetHelper.bindOpenGameEvent(context, appWidgetId + 133344, false, remoteViews, AppWidgetHelper.OpenGameScene.ACTIVITY, reply, false)
            AppWidgetHelper.bindOpenGameEvent(context, appWidgetId + 133341, false, remoteViews, AppWidgetHelper.OpenGameScene.UNIVERSAL, reply, params = activityParams)
        } else {
            // Welcome mode replaces both open-game clicks with a pagination action on the card
            // container.
            SmartWidgetHelper.bindPageWidgetAction(
                context,
                remoteViews,
                appWidgetId,
                REQ_CODE_LEISURE_MODE_WELCOME_PAGINATION,
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2,
                R.id.c_card_container,
                cardScene = "welcome_mode",
            )
        }
        // 开启通用刷新
        AppWidgetHelper.bindRefreshEvent(context, appWidgetId, remoteViews, WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2, false, false)
        // 根据是否有背景展示情况进行展示或者隐藏
        if (hasImageLayers(reply)) {
            remoteViews.setViewVisibility(R.id.iv_giftcard_bg, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(R.id.iv_giftcard_bg, View.GONE)
        }
        // 绑定卡片
        val cards = reply?.card
        if (reply == null || cards.isNullOrEmpty()) {
            remoteViews.setViewVisibility(R.id.ll_card, View.GONE)
        } else {
            remoteViews.setViewVisibility(R.id.ll_card, View.VISIBLE)
            // Cards are bound only when the list is non-empty; the optional bundle is passed
            // through unchanged.
            SmartWidgetHelper.bindCardViews(context, appWidgetId, remoteViews, reply, bundle)
        }
        // 绑定在线好友列表
        if (WidgetConfigMgr.enableSmartWidget() && isLeisureMode) {
            bindLeisureOnlineFriendsView(context, appWidgetId, remoteViews, reply)
        } else {
            remoteViews.setViewVisibility(R.id.fl_online_friends_container, View.GONE)
        }
        return remoteViews
    }

    /**
     * Shows up to two online-friend avatars with a pagination action on their container. Any
     * Throwable is caught and logged, so a failure can leave some visibility changes already made
     * on the views.
     */
    fun bindLeisureOnlineFriendsView(context: Context, appWidgetId: Int, remoteViews: RemoteViews, reply: WidgetReply?) {
        try {
            val onlineFriends = reply?.friends?.list
            if (onlineFriends.isNullOrEmpty()) {
                remoteViews.setViewVisibility(R.id.fl_online_friends_container, View.GONE)
                return
            }

            remoteViews.setViewVisibility(R.id.fl_online_friends_container, View.VISIBLE)

            SmartWidgetHelper.bindPageWidgetAction(
                context,
                remoteViews,
                appWidgetId,
                REQ_CODE_LEISURE_MODE_ONLINE_FRIENDS_PAGINATION,
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2,
                R.id.fl_online_friends_container,
                true,
                "leisure_online_friends",
            )

            // The number of ids here caps how many avatars are shown, because zip below stops at
            // the shorter list.
            val imageViewIds = listOf(
                R.id.iv_online_friend_1,
                R.id.iv_online_friend_2
            )

            val size = context.resources.getDimensionPixelSize(R.dimen.dp_32)
            // Half the edge length; for example, a dp_32 of 64 px gives 32.
            val radius = size / 2
            // zip pairs friends with slots: three friends give two pairs, and one friend gives one
            // pair.
            val realList = onlineFriends.zip(imageViewIds)

            val tasks = mutableListOf<ImageDownloadTask>()

            for ((index, data) in realList.withIndex()) {
                // A friend with an empty avatar string hides that slot and adds no task.
                val task = if (data.first.avatar.isEmpty()) {
                    remoteViews.setViewVisibility(imageViewIds[index], View.GONE)
                    null
                } else {
                    remoteViews.setViewVisibility(imageViewIds[index], View.VISIBLE)
                    ImageDownloadTask(
                        data.first.avatar,
                        imageViewIds[index],
                        size,
                        size,
                        radius,
                        WidgetImageFailedScene.FRIEND_BG)
                }
                if (task != null) {
                    tasks.add(task)
                }
            }

            // Hides slots without a friend: with one friend, this loop hides index 1.
            for (index in realList.size until imageViewIds.size) {
                remoteViews.setViewVisibility(imageViewIds[index], View.GONE)
            }

            // No download is started when every shown friend has an empty avatar.
            if (tasks.isNotEmpty()) {
                CloudInfinite.syncConcurrentDownload(context, tasks) { results ->
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        results.forEach { (viewId, bitmap)->
                            if (bitmap != null) {
                                remoteViews.setImageViewBitmap(viewId, bitmap)
                            }
                        }
                        AppWidgetHelper.customUpdateWidget(context, appWidgetId, remoteViews)
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e("CombineWidgetHelper", "bindLeisureOnlineFriends: $t")
        }
    }

    /**
     * Builds two broadcasts to UserActionReceiver for the friend and battle indicators. Both carry
     * the friend-type ordinal and tell the tabs apart by common_page_index and page_index. The
     * "id" extra is the msgId of that tab's message, or null. Intent.filterEquals ignores extras,
     * so the two intents differ only by their request codes (appWidgetId+4111 and +4222).
     * FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code, so the latest
     * extras win.
     */
    fun bindPageWidgetAction(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetId: Int,
        widgetType: WidgetCommonType.WidgetInternalType,
        reply: BaseWidgetReply?
    ) {
        val msgMap = reply?.config?.widgetMsgs
        val battleMsg = getWidgetMsg(msgMap, "16")
        val friendMsg = getWidgetMsg(msgMap, "2")
        // 好友-战斗列表页面指示点击
        val friendIntent = Intent(context, UserActionReceiver::class.java).apply {
            action = "com.alletia.meemo.page_action"
            putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
            putExtra("widgetId", appWidgetId)
            putExtra("from", "page_action")
            putExtra("common_page_index", PAGE_TAB_FRIEND)
            putExtra("page_index", 2)
            putExtra("id", friendMsg?.msgId)
        }
        val friendPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId + 4111,
            friendIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT,
        )
        remoteViews.setOnClickPendingIntent(
            R.id.c_friend_widget_page_layout,
            friendPendingIntent
        )
        // 好友-战斗列表页面指示点击
        val battleIntent = Intent(context, UserActionReceiver::class.java).apply {
            action = "com.alletia.meemo.page_action"
            putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
            putExtra("widgetId", appWidgetId)
            putExtra("from", "page_action")
            putExtra("common_page_index", PAGE_TAB_BATTLE)
            putExtra("page_index", 16)
            putExtra("id", battleMsg?.msgId)
        }
        val battlePendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId + 4222,
            battleIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
        remoteViews.setOnClickPendingIntent(
            R.id.c_battle_page_layout,
            battlePendingIntent
        )
        // 设置页码
        bindPagerUI(widgetType, remoteViews)
        // 点状红点设置
        processRedDot(remoteViews, reply, widgetType)
    }

    /**
     * Highlights the friend indicator for TYPE_FRIEND_4x2 and the battle indicator for
     * TYPE_BATTLE_RECORD. Any other type keeps the friend marker visible but uses the unselected
     * friend image and the plain battle image.
     */
    fun bindPagerUI(pageIndex: WidgetCommonType.WidgetInternalType, remoteViews: RemoteViews) {
        TLog.d("CombineWidgetHelper", "bindPagerUI pageIndex:$pageIndex")
        if (pageIndex == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) {
            remoteViews.setViewVisibility(R.id.light_friend, View.VISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light,
                R.drawable.sirius_moven_indicator_item_light
            )
            remoteViews.setViewVisibility(R.id.light_battle, View.INVISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light_battle,
                R.drawable.sirius_moven_indicator_item
            )
        } else if (pageIndex == WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD) {
            remoteViews.setViewVisibility(R.id.light_friend, View.INVISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light,
                R.drawable.sirius_moven_indicator_item_unselected
            )
            remoteViews.setViewVisibility(R.id.light_battle, View.VISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light_battle,
                R.drawable.sirius_moven_indicator_item_battle_light
            )
        } else {
            remoteViews.setViewVisibility(R.id.light_friend, View.VISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light,
                R.drawable.sirius_moven_indicator_item_unselected
            )
            remoteViews.setViewVisibility(R.id.light_battle, View.INVISIBLE)
            remoteViews.setImageViewResource(
                R.id.iv_indicator_item_light_battle,
                R.drawable.sirius_moven_indicator_item
            )
        }
    }

    /**
     * Chooses the page to render and, outside smart mode, stores it. With both combine and smart
     * widgets off, the result is always the friend type, which is also stored. A page action not
     * started by "net_req" picks the next page. In smart mode that page comes from
     * widget_type_ordinal, falling back to the stored page, and nothing is written. Otherwise the
     * tab string decides and the result is stored: for example, "battle_tab" stores and returns
     * TYPE_BATTLE_RECORD, and an unknown tab gives the friend type. Any other intent returns the
     * stored page unchanged.
     */
    fun getPageWidget(intent: Intent?): WidgetCommonType.WidgetInternalType {
        if (!WidgetConfigMgr.combineWidget() && !WidgetConfigMgr.enableSmartWidget()) {
            // 如果没有启用大杂烩组件，返回固定的TYPE
            val defaultType = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            MMKVUtil.encodeInt(CUR_WIDGET, defaultType.ordinal)
            TLog.d("CombineWidgetHelper", "getPageWidget: combine widget disabled, return friend type")
            return defaultType
        }
        val pageIndex = intent?.getStringExtra("common_page_index") ?: ""
        val from = intent?.getStringExtra("from") ?: ""
        val subType = intent?.getStringExtra("sub_type") ?: ""
        // 是否由网络请求发起
        val isFromNetReq = subType == "net_req"

        val store = getStoredWidget()
        TLog.d("CombineWidgetHelper", "getPageWidget from:$from subType:$subType pageIndex:$pageIndex curWidget:$store enableSmartWidget:${WidgetConfigMgr.enableSmartWidget()} isFromNetReq:$isFromNetReq")
        if (PageUtil.isPageAction(from) && !isFromNetReq) {
            if (WidgetConfigMgr.enableSmartWidget()) {
                val code = intent?.getIntExtra(
                    "widget_type_ordinal",
                    WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal
                ) ?: WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal
                val smartJumpWidget = AppWidgetHelper.getWidgetType(code)
                TLog.d("CombineWidgetHelper", "getSmartPageWidget return: $store jumpType:$smartJumpWidget")
                return smartJumpWidget ?: store
            }
            val next = if (pageIndex == PAGE_TAB_FRIEND) {
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            } else if (pageIndex == PAGE_TAB_BATTLE) {
                WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
            } else {
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            }
            MMKVUtil.encodeInt(CUR_WIDGET, next.ordinal)
            return next
        } else {
            TLog.d("CombineWidgetHelper", "getPageWidget: not paging action from:$from curWidget:$store")
            return store
        }
    }

    /**
     * True only for a page action while the friend page is the target.
     */
    fun isCombinePagingWidget(from: String, widget: WidgetCommonType.WidgetInternalType): Boolean {
        return PageUtil.isPageAction(from) && widget == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
    }

    /**
     * Decodes the stored ordinal, defaulting to the friend type. With both combine and smart
     * widgets off, the friend type is returned regardless. Without smart widgets, ordinals after
     * TYPE_COMMERCIAL fall back to friend. Since the stored value is an ordinal, reordering
     * WidgetInternalType entries changes which type an existing stored value maps to.
     */
    fun getStoredWidget(): WidgetCommonType.WidgetInternalType {
        val defValue = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
        val storeTabValue = MMKVUtil.decodeInt(CUR_WIDGET,
            defValue.ordinal
        )
        if (!WidgetConfigMgr.combineWidget() && !WidgetConfigMgr.enableSmartWidget()) {
            TLog.i("CombineWidgetHelper", "getStoredWidget: combineWidget is false, force return friend type, store widget:$storeTabValue")
            return defValue
        } else if (!WidgetConfigMgr.enableSmartWidget() && storeTabValue > WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL.ordinal) {
            return defValue
        } else {
            return WidgetCommonType.WidgetInternalType.entries[storeTabValue]
        }
    }

    /**
     * Compares the requested tab with the stored page: for example, stored TYPE_BATTLE_RECORD with
     * "friend_tab" gives true. A "smart_widget_page_action" source is always a change. Call it
     * before getPageWidget stores the new tab; afterwards the stored page already equals the
     * target and the tab check gives false.
     */
    fun isTabChanged(intent: Intent?): Boolean {
        val pageIndex = intent?.getStringExtra("common_page_index") ?: ""
        val from = intent?.getStringExtra("from") ?: ""

        val store = getStoredWidget()
        // 此类逻辑只须关注当前HomeScreen上看到的点状控件是否切换了tab
        val isPageChanged = (pageIndex == PAGE_TAB_FRIEND) && store != WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2 ||
                (pageIndex == PAGE_TAB_BATTLE) && store != WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
        val isSmartPageAction = from == "smart_widget_page_action"
        TLog.d("CombineWidgetHelper", "isTabChanged: from:$from pageIndex:$pageIndex curWidget:$store isPageChanged:$isSmartPageAction")
        // The non-short-circuit or is harmless here because both operands are already computed
        // Booleans.
        return isPageChanged or isSmartPageAction
    }

    /**
     * In smart-widget mode nothing is stored, which leaves the page to the intent-driven path in
     * getPageWidget.
     */
    fun markDefaultWidgetView(widgetInternalType: WidgetCommonType.WidgetInternalType) {
        if (WidgetConfigMgr.enableSmartWidget()) {
            return
        }
        MMKVUtil.encodeInt(CUR_WIDGET, widgetInternalType.ordinal)
    }

    /**
     * Shows each indicator's red dot only when that tab's message has reddot 1 and its page is not
     * the one given.
     */
    fun processRedDot(
        remoteViews: RemoteViews,
        reply: BaseWidgetReply?,
        pageIndex: WidgetCommonType.WidgetInternalType
    ) {
        val msgMap = reply?.config?.widgetMsgs
        // 好友控件点状红点
        val friendRedDot = getFriendRedDotMsg(msgMap, pageIndex)
        remoteViews.setViewVisibility(R.id.iv_indicator_item_redot, if (friendRedDot != null) View.VISIBLE else View.GONE)
        TLog.d("CombineWidgetHelper", "processRedDot: friend tab red dot = $friendRedDot msgId:${friendRedDot?.msgId}")
        // 战斗战绩控件点状红点
        val battleRedDot = getBattleRedDotMsg(msgMap, pageIndex)
        remoteViews.setViewVisibility(R.id.iv_indicator_item_redot_battle, if (battleRedDot != null) View.VISIBLE else View.GONE)
        TLog.d("CombineWidgetHelper", "processReddot: battle tab red dot = $battleRedDot msgId:${battleRedDot?.msgId}")
    }

    /**
     * Leisure mode always forces left to right. Otherwise the direction comes from
     * "combine_left_to_right" (default false) for the combined widget, or from
     * friendWidgetLayoutLtr for the plain one. When the flag is off, no call is made, so the
     * container keeps the direction it already has.
     */
    fun setUpFriendWidgetLayoutDirection(remoteViews: RemoteViews, ifCombineWidget: Boolean, isLeisureMode: Boolean) {
        if (isLeisureMode) {
            // Leisure mode always forces left to right.
            remoteViews.setInt(R.id.c_friend_bg_container, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR)
            return
        }
        if (ifCombineWidget) {
            val combineLtr = WidgetConfigMgr.optBool("combine_left_to_right", false)
            if (combineLtr) {
                remoteViews.setInt(R.id.c_friend_bg_container, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR)
            }
        } else {
            if (WidgetConfigMgr.friendWidgetLayoutLtr()) {
                remoteViews.setInt(R.id.c_friend_bg_container, "setLayoutDirection", View.LAYOUT_DIRECTION_LTR)
            }
        }
    }
}
