/*
 * Fills a battle widget's RemoteViews from a Battle.BattleWidgetReply: a goal card, a record list
 * with its empty-state fallbacks, an optional launch button and a refresh control. The public bind
 * methods take one rv and a widget id and queue view actions on it. Every image goes through
 * CloudInfinite.downloadBgAsync with that same rv and widget id. Each click target gets its URI
 * from buildJumpUri, which merges a per-scene map with the caller's custom map and appends
 * type=16. Records reach BattleListWidgetService as a JSON extra on an Intent whose data URI
 * encodes the Intent itself.
 */
package com.alletia.meemo.appwidget.battle

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.ColorIds
import com.alletia.meemo.appwidget.DateFormatter
import com.alletia.meemo.appwidget.DimenIds
import com.alletia.meemo.appwidget.DrawableIds
import com.alletia.meemo.appwidget.WidgetAlarmMgr
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.WidgetIdsSecondary
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.utils.ScaleUtil
import com.alletia.meemo.utils.UserMgr
import java.util.Random

/**
 * Has no per-widget state: everything a bind needs comes in through its arguments, so the same
 * calls can be repeated for any widget id.
 */
object BattleWidgetHelper {

    const val TAG = "BattleWidgetHelper"

    // 刷新按钮点击的请求码
    const val REFRESH_BTN_REQ_CODE_WHITE = 11110
    const val GLOBAL_LAYOUT_REQ_CODE = 11109

    var testCnt = 0

    /**
     * Binds the goal card, or hides goalLayout when the reply, its info or its goal is null. Any
     * Throwable raised while binding is caught and printed, so a bad reply leaves the card half
     * bound rather than crashing the caller.
     */
    @SuppressLint("DefaultLocale")
    fun bindBaseInfo(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        battleWidgetInfo: Battle.BattleWidgetReply?,
        custom: Map<String, String>? = null
    ) {
        try {
            val info = battleWidgetInfo?.info
            val brWidgetGoal = info?.goal

            if (brWidgetGoal != null) {
                rv.setViewVisibility(WidgetIdsPrimary.goalLayout, View.VISIBLE)
                // Chooses between two display modes: a set achievement shows current/goal rating
                // in bindGoalAchieved, otherwise bindGoalProgress shows the current rating with a
                // segment icon.
                val isSetAchieve =
                    brWidgetGoal.achieveStat == Battle.BRWidgetAchieveStat.BRWIDGET_ACHI_SET
                TLog.d(TAG, "isSetAchieve: $isSetAchieve")
                // INVISIBLE rather than GONE keeps the space reserved, so the rest of the card
                // does not shift when the countdown is missing.
                rv.setViewVisibility(WidgetIdsPrimary.remainDaysText, if (isSetAchieve) View.VISIBLE else View.INVISIBLE)
                if (isSetAchieve) {
                    rv.setViewVisibility(WidgetIdsPrimary.remainDaysLayout, View.VISIBLE)
                    rv.setTextViewText(WidgetIdsPrimary.remainDaysText, brWidgetGoal.remainDays)

                    //背景与文字颜色随剩余天数状态切换
                    if(brWidgetGoal.remainDaysStat==1){
                        rv.setImageViewResource(WidgetIdsPrimary.remainDaysBg, DrawableIds.remainDaysBgAlert)
                        rv.setImageViewResource(WidgetIdsPrimary.remainDaysIcon, DrawableIds.remainDaysIconAlert)
                        rv.setTextColor(
                            WidgetIdsPrimary.remainDaysText,
                            context.resources.getColor(ColorIds.textNormal)
                        )
                    }else{
                        rv.setImageViewResource(WidgetIdsPrimary.remainDaysBg, DrawableIds.remainDaysBgNormal)
                        rv.setImageViewResource(WidgetIdsPrimary.remainDaysIcon, DrawableIds.remainDaysIconNormal)
                        rv.setTextColor(
                            WidgetIdsPrimary.remainDaysText,
                            context.resources.getColor(ColorIds.textAccent)
                        )
                    }
                } else {
                    rv.setViewVisibility(WidgetIdsPrimary.remainDaysLayout, View.INVISIBLE)
                }

                rv.setTextViewText(WidgetIdsPrimary.goalLabel, brWidgetGoal.goalLabel)

                val goalBgWidth = context.resources.getDimensionPixelSize(DimenIds.goalImageWidth)
                val goalBgHeight = context.resources.getDimensionPixelSize(DimenIds.goalImageHeight)

                //按配置放大 logo 尺寸
                val enableScaleLogo = WidgetConfigMgr.optBool("scale_battle_logo", false)
                var goalBgWidthDisplay = goalBgWidth
                if (enableScaleLogo) {
                    // With scaling on, both sizes go through ScaleUtil.scaleSize with factor 1.42;
                    // the results only change the size requested for the download, not the view's
                    // layout size.
                    goalBgWidthDisplay = ScaleUtil.scaleSize(goalBgWidth, context, goalBgWidth, scale = 1.42f)
                }

                var goalBgHeightDisplay = goalBgHeight
                if(enableScaleLogo){
                    goalBgHeightDisplay = ScaleUtil.scaleSize(goalBgWidth, context, goalBgHeight, scale = 1.42f)
                }

                //下载赛事图，完成后回调给 rv 处理
                CloudInfinite.downloadBgAsync(
                    context,
                    brWidgetGoal.goalImage,
                    rv,
                    0,
                    WidgetIdsPrimary.goalImage,
                    widgetId,
                    WidgetImageFailedScene.BATTLE_BG,
                    goalBgWidthDisplay,
                    goalBgHeightDisplay
                )

                //用户名&颜色为动态值
                val userNameText = brWidgetGoal.goalText
                var userName: String? = null
                // A null goalText leaves userName null, which clears the text view instead of
                // keeping the text from an earlier bind.
                if (userNameText != null) {
                    userName = userNameText.text
                }

                TLog.d(TAG, "userName:$userName ${userNameText?.color} width:($goalBgWidth) -> $goalBgWidthDisplay height:($goalBgHeight) -> $goalBgHeightDisplay")

                rv.setTextViewText(WidgetIdsPrimary.goalText, userName)
                // Falls back to the fixed ARGB color when the server color is missing (passed as
                // an empty string) or ColorUtil.parseColor returns null for it.
                val userNameColorInt: Int = ColorUtil.parseColor(userNameText?.color ?: "") ?: Color.parseColor("#80FFFFFF")
                rv.setTextColor(WidgetIdsPrimary.goalText, userNameColorInt)

                val picWidth = context.resources.getDimensionPixelSize(DimenIds.statIconWidth)
                val picHeight = context.resources.getDimensionPixelSize(DimenIds.statIconHeight)

                //下载统计图标，完成后回调给 rv 处理
                CloudInfinite.downloadBgAsync(
                    context,
                    brWidgetGoal.statIcon,
                    rv,
                    0,
                    WidgetIdsPrimary.statIcon,
                    widgetId,
                    WidgetImageFailedScene.BATTLE_BG,
                    picWidth,
                    picHeight
                )

                if (isSetAchieve) { //已设置成绩
                    bindGoalAchieved(brWidgetGoal, rv)
                } else {
                    bindGoalProgress(context, brWidgetGoal, rv, widgetId)
                }


                //设置点击跳转
                val url = brWidgetGoal.jumpUrl
                val sub = battleWidgetInfo?.statCookie
                // Custom entries are added after "scene", so a custom map that also carries
                // "scene" overrides "goal".
                val extra: MutableMap<String, String> = mutableMapOf(
                    "scene" to "goal",
                )
                if (custom != null) {
                    extra.putAll(custom)
                }
                val jumpUri: Uri? = buildJumpUri(url, sub, extra)
                // Request code 11101 + widgetId keeps each widget's goal PendingIntent separate;
                // widget 5 gets 11106.
                AppWidgetHelper.bindOnClick(
                    context,
                    rv,
                    WidgetIdsPrimary.goalLayout,
                    11101 + widgetId,
                    jumpUri
                )
            } else {
                TLog.w(TAG, "goal is null")
                rv.setViewVisibility(WidgetIdsPrimary.goalLayout, View.INVISIBLE)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Shows only the current rating in bold white, with the segment icon made visible before its
     * image is downloaded.
     */
    private fun bindGoalProgress(
        context: Context,
        brWidgetGoal: Battle.BRWidgetGoal,
        rv: RemoteViews,
        widgetId: Int
    ) {
        val currentRating = brWidgetGoal.curRating

        // curRating is inserted into the HTML as it is; with a null value, String.format prints
        // "null".
        val curRankStr = String.format("<b><font color='#FFFFFF'>%s</font></b>", currentRating)
        val curRankDisplay = toSpanned(curRankStr)

        //显示段位图标
        rv.setViewVisibility(WidgetIdsPrimary.curSegmentIcon, View.VISIBLE)

        //下载等阶
        val dw = context.resources.getDimensionPixelSize(DimenIds.curSegmentIconSize)
        // The icon is square: the height reuses the width dimension.
        val dh = dw
        CloudInfinite.downloadBgAsync(
            context,
            brWidgetGoal.curSegmentIcon,
            rv,
            0,
            WidgetIdsPrimary.curSegmentIcon,
            widgetId,
            WidgetImageFailedScene.BATTLE_BG,
            dw,
            dh
        )

        //设置分值
        rv.setTextViewText(WidgetIdsPrimary.ratingText, curRankDisplay)
    }

    private fun buildJumpUri(
        url: String?,
        sub: String?,
        customParams: Map<String, String>?
    ): Uri? {
        val baseUri = AppWidgetHelper
            .getFinalJumpUri(
                url,
                sub,
                customParams
            ) ?: return null
        return baseUri.buildUpon()
            .appendQueryParameter("type", "16")
            .build()
    }

    /**
     * Shows current/goal rating, the current value in gold and "/goal" in white, and hides the
     * segment icon with GONE so the rating text takes its space.
     */
    private fun bindGoalAchieved(brWidgetGoal: Battle.BRWidgetGoal, rv: RemoteViews) {
        //FFDD21 最佳金色
        val currentRating = brWidgetGoal.curRating
        val goalRating = brWidgetGoal.goalRating
        //显示已达成
        val rankStr = String.format(
            "<b><font color='#FFDD21'>%s</font><font color='#FFFFFF'>/%s</font></b>",
            currentRating,
            goalRating
        )
        val rankDisplay = toSpanned(rankStr)
        rv.setViewVisibility(WidgetIdsPrimary.curSegmentIcon, View.GONE)
        rv.setTextViewText(WidgetIdsPrimary.ratingText, rankDisplay)
    }


    /**
     * Shows the launch button only for the legacy case of no records plus a button with non-empty
     * text; in every case it then binds the list area through bindRecordList.
     */
    fun bindLeftPart(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        battleWidgetInfo: Battle.BattleWidgetReply?,
        custom: Map<String, String>? = null
    ) {

        val info = battleWidgetInfo?.info
        val battleRecords = info?.records
        val battleButton = battleRecords?.button
        val recordsList = battleRecords?.records
        val text: String? = battleButton?.text

        //兼容逻辑
        if ((recordsList == null || recordsList.isEmpty()) && battleButton != null && text != null && text.isNotEmpty()) {
            rv.setViewVisibility(WidgetIdsPrimary.buttonLayout, View.VISIBLE)
            bindButton(
                context,
                rv,
                battleWidgetInfo?.statCookie,
                battleButton,
                widgetId,
                custom
            )
        } else {
            rv.setViewVisibility(WidgetIdsPrimary.buttonLayout, View.GONE)
        }

        bindRecordList(context, rv, widgetId, battleWidgetInfo, custom)
    }

    /**
     * Binds the refresh time, the list click target and either the list adapter or the empty
     * state; any Throwable is logged, and the config-driven log sync in finally runs on both
     * success and failure.
     */
    private fun bindRecordList(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        battleWidgetInfo: Battle.BattleWidgetReply?,
        custom: Map<String, String>?
    ) {
        try {
            // Only env 0 shows the time of the last successful battle-record request; every other
            // env hides the text view.
            if(UserMgr.getInstance().env==0){
                val lastSucReqTime =
                    WidgetAlarmMgr.getLastSucReqTime(
                        WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD,
                        widgetId
                    )
                val refreshTs = DateFormatter.timeOnly(lastSucReqTime)
                rv.setViewVisibility(WidgetIdsPrimary.refreshTimeText, View.VISIBLE)
                rv.setTextViewText(WidgetIdsPrimary.refreshTimeText, refreshTs)
            }else{
                rv.setViewVisibility(WidgetIdsPrimary.refreshTimeText, View.GONE)
            }


            //bind列表
            val intent = Intent(context, BattleListWidgetService::class.java)
            intent.putExtra("widgetId", widgetId)
            val info = battleWidgetInfo?.info
            val battleRecords = info?.records
            val recordsList = battleRecords?.records

            //设置整个列表的点击事件，当然后面有 bindItem 在设置
            var openUrl = battleWidgetInfo?.info?.records?.button?.jumpUrl
            val openSub = battleWidgetInfo?.statCookie
            val extra: MutableMap<String, String> = mutableMapOf(
                "scene" to "battle_list_layout",
            )
            if (custom != null) {
                extra.putAll(custom)
            }
            val openUri: Uri? =
                buildJumpUri(openUrl, openSub, extra)
            // Request code 11107 + widgetId; widget 2 gets 11109.
            AppWidgetHelper.bindOnClick(
                context,
                rv,
                WidgetIdsPrimary.listLayout,
                11107 + widgetId,
                openUri
            )


            if (recordsList != null && recordsList.isNotEmpty()) {

                rv.setViewVisibility(WidgetIdsPrimary.battleList, View.VISIBLE)
                rv.setViewVisibility(WidgetIdsPrimary.emptyLayout, View.GONE)

                // Writes a random value from 0 to 999 into each record, which usually makes the
                // JSON, and so the data URI, differ from the last bind even when the records are
                // unchanged. On by default.
                if(WidgetConfigMgr.optBool("battle_refresh_flag", true)){
                    val random = Random()
                    for (recordNode in recordsList) {
                        recordNode.refreshFlag = random.nextInt(1000)
                    }
                }

                // The current time in the extras also becomes part of the data URI, so two binds
                // seldom share one URI.
                if(WidgetConfigMgr.optBool("ts_refresh", true)){
                    intent.putExtra("ts", System.currentTimeMillis())
                }

                // The whole record list is passed as one string extra, so its size grows with the
                // number of records.
                val recordsJson = Gson().toJson(recordsList)

                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Binds the header here because it only shows together with a non-empty list; the
                // empty branch hides it.
                bindListHeader(context, rv, widgetId, battleRecords)
                intent.putExtra("battle_list_data", recordsJson)

                //标识是否有 highLight 给与以提示
                val hasHighLight = battleRecords?.highlightText?.isNotEmpty() ?: false
                intent.putExtra("battle_list_has_highlight",hasHighLight)
                //用 intent 自身内容作为 data，使数据不同的 intent 不被视为相同
                val intentData = intent.toUri(Intent.URI_INTENT_SCHEME)
                intent.data = Uri.parse(intentData)

                if(UserMgr.getInstance().env==0){
                    TLog.i(TAG, "listIntent data :" + intent.data)
                }

                // The list is filled by BattleListWidgetService from this intent; the row views
                // are not built here.
                rv.setRemoteAdapter(WidgetIdsPrimary.battleList, intent)

                //item
                val openCodeForItem: Int =
                    11102 + widgetId
                TLog.d(
                    TAG,
                    "bind List for widgetId:" + widgetId + " openReqCode: " + openCodeForItem + " battleList:" + recordsList.size
                )
                openUrl = battleWidgetInfo?.info?.records?.button?.jumpUrl
                val subForItem = battleWidgetInfo?.statCookie
                // Rows get "sub"="inner_list", which the list-area click does not carry; custom
                // entries may still override either key.
                val extraForItem: MutableMap<String, String> = mutableMapOf(
                    "scene" to "battle_list_layout",
                    "sub" to "inner_list"
                )
                if (custom != null) {
                    extraForItem.putAll(custom)
                }
                val openUriForItem =
                    buildJumpUri(openUrl, subForItem, extraForItem)
                val iInnerItem: PendingIntent =
                    AppWidgetHelper.getOpenIntent(context, openCodeForItem, openUriForItem)
                // Rows supply their own fill-in intents on top of this template; without it, row
                // clicks would do nothing.
                rv.setPendingIntentTemplate(WidgetIdsPrimary.battleList, iInnerItem)

                // Asks the service to reload its rows for this widget, even when the adapter
                // intent is unchanged.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, WidgetIdsPrimary.battleList)
            } else {
                //兜底逻辑 1 历史段位
                TLog.e(TAG, "records is empty history:" + battleRecords?.historySegment)
                // The header, list and empty layout are switched together, so header or list views
                // from an earlier bind with records don't stay visible.
                rv.setViewVisibility(WidgetIdsPrimary.listHeaderLayout,View.GONE)
                rv.setViewVisibility(WidgetIdsPrimary.battleList, View.GONE)
                rv.setViewVisibility(WidgetIdsPrimary.emptyLayout, View.VISIBLE)
                if (battleRecords?.historySegment != null) {
                    rv.setViewVisibility(WidgetIdsPrimary.historySegmentLayout, View.VISIBLE)
                    // The null check just above makes the !! hold unless the reply changes between
                    // the two reads.
                    bindHistorySegment(context, rv, widgetId, battleRecords?.historySegment!!)
                } else {
                    rv.setViewVisibility(WidgetIdsPrimary.historySegmentLayout, View.GONE)
                }
            }

        } catch (e: Throwable) {
            TLog.e(TAG, "", e)
        } finally {
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets text and rating directly and requests the segment icon as a square of
     * historySegmentIconSize.
     */
    private fun bindHistorySegment(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        historySegment: Battle.BRWidgetRecords.HistorySegment
    ) {
        rv.setTextViewText(WidgetIdsPrimary.historySegmentText, historySegment.text)

        //段位
        rv.setTextViewText(WidgetIdsPrimary.historySegmentRating, historySegment.rating)

        //下载段位图标
        val dw = context.resources.getDimensionPixelSize(DimenIds.historySegmentIconSize)
        val dh = dw
        CloudInfinite.downloadBgAsync(
            context,
            historySegment.segmentIcon,
            rv, 0, WidgetIdsPrimary.historySegmentIcon, widgetId, WidgetImageFailedScene.BATTLE_BG,
            dw, dh
        )
    }

    /**
     * Binds label, click and style of the launch button; request code 11103 + widgetId, e.g. 11110
     * for widget 7.
     */
    private fun bindButton(
        context: Context,
        rv: RemoteViews,
        sub: String?,
        battleButton: Battle.BRWidgetRecords.Button,
        widgetId: Int,
        custom: Map<String, String>?,
    ) {
        rv.setTextViewText(WidgetIdsPrimary.buttonText, battleButton.text)

        //设置按钮事件
        val url = battleButton.jumpUrl

        // Button clicks carry "sub"="launch_game", which tells them apart from list clicks that
        // share the same scene.
        val extra: MutableMap<String, String> = mutableMapOf(
            "scene" to "battle_list_layout",
            "sub" to "launch_game"
        )
        if (custom != null) {
            extra.putAll(custom)
        }

        val openUri: Uri? = buildJumpUri(url, sub, extra)
        AppWidgetHelper.bindOnClick(
            context, rv, WidgetIdsPrimary.buttonLayout,
            11103 + widgetId, openUri
        )

        val curBgColor: String? = battleButton.color

        //配置了颜色时使用另一套字体颜色和背景
        if (curBgColor?.isNotEmpty() == true) {
            rv.setViewVisibility(WidgetIdsPrimary.buttonIcon, View.GONE)
            rv.setTextColor(WidgetIdsPrimary.buttonText, context.resources.getColor(ColorIds.textAccent))
            rv.setImageViewResource(WidgetIdsPrimary.buttonBg, DrawableIds.buttonBgAccent)
            return
        }

        //默认颜色
        rv.setViewVisibility(WidgetIdsPrimary.buttonIcon, View.VISIBLE)
        rv.setTextColor(WidgetIdsPrimary.buttonText, context.resources.getColor(ColorIds.textNormal))
        rv.setImageViewResource(WidgetIdsPrimary.buttonBg, DrawableIds.buttonBgNormal)
    }

    private fun bindListHeader(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        battleRecords: Battle.BRWidgetRecords?
    ) {
        TLog.d(TAG, "bindListHeader: " + battleRecords?.highlightText + " " + testCnt)
        //标题
        if (battleRecords?.highlightText?.isNotEmpty() == true) {
            rv.setViewVisibility(WidgetIdsPrimary.listHeaderLayout, View.VISIBLE)
            rv.setTextViewText(WidgetIdsPrimary.listHeaderText, battleRecords?.highlightText)
            val nodeColor = battleRecords?.highlightColor ?: ""
            val parsedColor = ColorUtil.parseColor(nodeColor)
            // When the color does not parse, the text color is left unchanged rather than reset.
            if (parsedColor != null) {
                rv.setTextColor(WidgetIdsPrimary.listHeaderText, parsedColor)
            }

            //背景图
            val bgUrl = battleRecords?.highlightBgUrl
            // With no background URL nothing is downloaded, so listHeaderBg keeps whatever image
            // it had before.
            if (bgUrl?.isNotEmpty() == true) {
                // Called without size arguments, unlike the other downloads in this object, so the
                // sizes are left to the method's own parameters.
                CloudInfinite.downloadBgAsync(
                    context,
                    bgUrl,
                    rv,
                    0,
                    WidgetIdsPrimary.listHeaderBg,
                    widgetId,
                    WidgetImageFailedScene.BATTLE_BG
                )
            }
        } else {
            rv.setViewVisibility(WidgetIdsPrimary.listHeaderLayout, View.GONE)
        }
    }

    /**
     * API 24 and up use the compact HTML mode, while older versions use the deprecated
     * single-argument overload; both return a Spanned that a TextView can show with bold and
     * colors.
     */
    private fun toSpanned(htmlStr: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(htmlStr)
        }
    }

    /**
     * Binds the refresh control: shows the loading or idle icon and attaches a manual-refresh
     * broadcast, or removes the click while loading.
     */
    fun bindNormalLayoutRefresh(context: Context, widgetId: Int, rv: RemoteViews, isLoading: Boolean) {
        val type = WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
        //主动刷新
        val intent = AppWidgetHelper.getRefreshIntent(context, type)
        intent.putExtra("from", "manual")
        intent.putExtra("widgetId", widgetId)
        // The ordinal is tied to the enum's declaration order, so the receiver must read it
        // against the same enum.
        intent.putExtra("widget_type_ordinal", type.ordinal)
        val reqCode = REFRESH_BTN_REQ_CODE_WHITE + widgetId
        intent.putExtra("extra", Gson().toJson(mapOf("origin" to "normal")))
        // The request code is widgetId * 11 + 11110 + widgetId, e.g. widget 3: 33 + 11113 = 11146.
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code, so the new
        // extras take effect. FLAG_IMMUTABLE sets the mutability flag that Android 12 and up
        // require.
        val iRefresh: PendingIntent = PendingIntent.getBroadcast(
            context, widgetId * 11 + reqCode, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Runs before the click is bound; it only replaces the children of refreshLayout, so the
        // listener set on refreshLayout below is not affected.
        showRefreshStatus(context, rv, isLoading)
        TLog.e(
            TAG,
            "bindNormalLayoutRefresh isLoading: $isLoading reqCode: $reqCode for refresh_layout"
        )
        if (isLoading) {
            //正在刷新，不做刷新动作(点击)
            rv.setOnClickPendingIntent(WidgetIdsPrimary.refreshLayout, null)
        } else {
            //bind click
            rv.setOnClickPendingIntent(WidgetIdsPrimary.refreshLayout, iRefresh)
        }
    }


    /**
     * Shows the loading icon, or rebuilds refreshLayout's child and shows the idle icon; any
     * failure is logged and the rest of the bind goes on.
     */
    private fun showRefreshStatus(context: Context, rv: RemoteViews, isLoading: Boolean) {
        try {
            val loadingIcon = DrawableIds.refreshLoading
            val whiteIcon = DrawableIds.refreshWhite
            rv.setViewVisibility(WidgetIdsPrimary.refreshIcon, View.VISIBLE)
            if (isLoading) {
                //请求中
                rv.setImageViewResource(WidgetIdsPrimary.refreshIcon, loadingIcon)
            } else {
                //请求结束
                val refreshButtonViews =
                    RemoteViews(
                        context.packageName,
                        WidgetIdsSecondary.refreshButtonLayout
                    )
                // Removes the current child and adds a fresh copy of the button layout.
                // RemoteViews applies actions in order, so the icon set next lands on the newly
                // added view.
                rv.removeAllViews(WidgetIdsPrimary.refreshLayout)
                rv.addView(WidgetIdsPrimary.refreshLayout, refreshButtonViews)
                rv.setImageViewResource(WidgetIdsPrimary.refreshIcon, whiteIcon)
                TLog.d(TAG, "showRefreshStatus set white res")
            }
            TLog.i(TAG, "showRefreshStatus done! isLoading: $isLoading")
        } catch (t: Throwable) {
            TLog.e(TAG, "showRefresh", t)
            t.printStackTrace()
        }
    }
}
