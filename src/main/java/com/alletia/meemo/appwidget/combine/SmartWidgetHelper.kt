/*
 * Binds the first card of a widget reply into a RemoteViews tree. It inflates a message or
 * calendar layout from the parsed card body, wires tap actions for the card, its option button and
 * the message close button, sizes views from config-driven scaling, and loads the card images in
 * one batch. bindCardViews is the entry point and runs these steps in order: parse, create the
 * child views, add them to the container, bind clicks, then start image loading. Images reach the
 * widget only in the download callback, on the main looper, and only while the stored widget type
 * is one of the two friend types.
 */
package com.alletia.meemo.appwidget.combine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.DimenIds
import com.alletia.meemo.appwidget.DrawableIds
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.WidgetIdsSecondary
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.friend.WidgetBean
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.ScreenScaleUtil

object SmartWidgetHelper {
    /**
     * Queues one image download, or hides the view. The view is shown and a task added only when
     * showDefault is true and url is non-empty; otherwise the view becomes GONE and no task or
     * fallback is registered. A fallbackSrcId of 0 registers no fallback drawable. tasks and
     * fallBacks are shared with updateCardImageSync, which reads fallBacks by view id in the
     * download callback.
     */
    private fun addImageTask(
        tasks: MutableList<CloudInfinite.ImageDownloadTask>,
        rv: RemoteViews,
        fallBacks: MutableMap<Int, Int>,
        showDefault: Boolean,
        url: String?,
        viewId: Int,
        cornerRadiusPx: Int,
        failedScene: WidgetImageFailedScene,
        fallbackSrcId: Int
    ) {
        if (showDefault && !url.isNullOrEmpty()) {
            rv.setViewVisibility(viewId, View.VISIBLE)
            if (fallbackSrcId != 0)
                fallBacks[viewId] = fallbackSrcId
            val task = CloudInfinite.ImageDownloadTask(
                url,
                viewId,
                radius = cornerRadiusPx,
                scene = failedScene,
            )
            tasks.add(task)
        } else {
            rv.setViewVisibility(viewId, View.GONE)
        }
    }


    /**
     * 绑定Tab切换的点击事件
     * @param context
     * @param remoteViews RemoteView
     * @param widgetId widgetId
     * @param requestCode pendingIntent 请求码
     * @param widgetType 绑定的widgetType
     * @param viewId 绑定到某个view上
     */
    fun bindPageWidgetAction(
        context: Context, remoteViews: RemoteViews, widgetId: Int, requestCode: Int,
        widgetType: WidgetCommonType.WidgetInternalType? = null,
        viewId: Int = WidgetIdsPrimary.pageTabView,
        jumpFromCard: Boolean = false,
        cardScene: String? = null,
        cardPositionId: String? = null,
    ) {
        // Forces the target view visible before attaching the click, so a view hidden by an
        // earlier bind becomes tappable again.
        remoteViews.setViewVisibility(viewId, View.VISIBLE)
        val intent = Intent(context, UserActionReceiver::class.java)

        // The scene jump URI is set only for a non-empty cardScene; for null or empty the intent
        // carries no data.
        if (cardScene != null && cardScene.isNotEmpty()) {
            intent.data = AppWidgetHelper.getFinalJumpUri(
                "", null, mapOf("scene" to cardScene), mapOf("type" to "2")
            )
        }

        intent.action = "com.alletia.meemo.page_action"
        intent.putExtra("widget_type_ordinal", widgetType?.ordinal)
        intent.putExtra("widgetId", widgetId)
        intent.putExtra("from", "smart_widget_page_action")
        // Only card jumps carry the card position id; tab taps send none, and the type extra below
        // tells the receiver which kind it got.
        if (jumpFromCard) {
            intent.putExtra("id", cardPositionId)
        }
        intent.putExtra("type", if (jumpFromCard) "smart_widget_jump" else "smart_widget_tab")
        // The request code is widgetId plus the caller's offset, so each widget and click kind
        // gets its own PendingIntent slot, e.g. widgetId 7 with an offset of 100 gives 107.
        // FLAG_CANCEL_CURRENT drops any earlier intent in that slot, so stale extras are not
        // reused.
        val pi = PendingIntent.getBroadcast(
            context, widgetId + requestCode, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        remoteViews.setOnClickPendingIntent(viewId, pi)
    }

    /**
     * 绑定卡片中的按钮点击事件
     * @param context Context
     * @param widgetId widgetId
     * @param rv 卡片所在的 RemoteView
     * @param card 卡片数据
     * @param button 卡片中的按钮
     */
    private fun bindCardButtonAction(
        context: Context,
        widgetId: Int,
        rv: RemoteViews,
        card: WidgetBean.WidgetCard,
        button: WidgetBean.WidgetCardButton?
    ) {
        // With no button there is nothing to dispatch, so the card container gets no click from
        // this call.
        if (button == null) {
            TLog.w("SmartWidgetHelper", "bindCardActionEvent: button is null")
            return
        }
        val buttonAction = button.action

        val intent = Intent(context, UserActionReceiver::class.java)
        intent.action = "com.alletia.meemo.page_action"
        intent.putExtra("widgetId", widgetId)
        intent.putExtra("from", "local_page_action")
        intent.putExtra("type", "op_card_btn")
        // The type ordinal is always TYPE_FRIEND_4x2 here, whichever friend widget is showing.
        intent.putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
        intent.putExtra("id", card.msgId)
        intent.putExtra("extra", buttonAction)
        TLog.d("SmartWidgetHelper", "bindCardActionEvent: card.id: ${card.msgId} type: ${card.cardType}")
        // FLAG_UPDATE_CURRENT, unlike bindPageWidgetAction, keeps an existing PendingIntent in
        // this slot and only replaces its extras.
        val pi = PendingIntent.getBroadcast(
            context, widgetId + CombineWidgetHelper.REQ_CODE_OPERATE_CARD, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Bound on the whole card container, so a tap anywhere on the card triggers the button's
        // operation.
        rv.setOnClickPendingIntent(
            WidgetIdsPrimary.smartCardContainer,
            pi,
        )

    }


    private fun bindCardJumpOrAction(
        context: Context,
        widgetId: Int,
        rv: RemoteViews,
        innerRv: RemoteViews,
        card: WidgetBean.WidgetCard,
        cardBody: WidgetBean.MessageCard?
    ) {
        // Only message and calendar cards continue; any other type returns before any click, the
        // close button included, is bound. A body of the wrong class casts to null, leaving every
        // action flag false.
        val jumpCard = when (card.cardType) {
            WidgetBean.WidgetCardType.WidgetCardTypeMessage -> {
                cardBody as? WidgetBean.WidgetMessageCard
            }

            WidgetBean.WidgetCardType.WidgetCardTypeCalendar -> {
                cardBody as? WidgetBean.WidgetCalendarCard
            }
            else -> return
        }
        val jumpUrl = jumpCard?.jump
        val btn = jumpCard?.btn
        val isCardOption = btn?.action == 2
        val jumpItem = btn?.action == 1
        val openDirect = btn?.action ==0
        val jumpWidgetType = getJumpWidgetType(jumpUrl ?: "")
        TLog.d("SmartWidgetHelper", "bindCardJumpOrAction: cardType=${card.cardType} action:${btn?.action} widgetType=$jumpWidgetType isCardOption=$isCardOption jump=$jumpUrl")

        if (isCardOption){
            bindCardButtonAction(context, widgetId, rv, card, btn)
        }else if (jumpItem && jumpWidgetType != null) {
            // Reuses the page binding on the card container, marked as a card jump, so the
            // receiver gets type smart_widget_jump and the card's msgId as id.
            bindPageWidgetAction(
                context, rv, widgetId, CombineWidgetHelper.REQ_CODE_SMART_WIDGET_CARD_JUMP_PAGINATION,
                widgetType = jumpWidgetType,
                viewId = WidgetIdsPrimary.smartCardContainer,
                jumpFromCard = true,
                cardPositionId = card.msgId,
            )
        }else if (openDirect){
            //只打开一个链接
            val jumpUri = AppWidgetHelper.getFinalJumpUri(jumpUrl, null, mapOf(
                "scene" to "accompany_card",
                "id" to card.msgId
            ), mapOf("type" to "2"))
            //打开链接
            val pi = AppWidgetHelper.getOpenIntent(context, widgetId + CombineWidgetHelper.REQ_CODE_SMART_WIDGET_CARD_JUMP, jumpUri)
            // The open-link intent has its own request-code offset, separate from the pagination
            // one, so the two card jump kinds do not share a PendingIntent slot.
            rv.setOnClickPendingIntent(
                WidgetIdsPrimary.smartCardContainer,
                pi,
            )
        } else {
            TLog.e("SmartWidgetHelper", "bindCardJumpOrAction: do nothing")
        }
        //只对留言卡片开启关闭按钮
        if (card.cardType == WidgetBean.WidgetCardType.WidgetCardTypeMessage) {
            // Close is bound for every message card, whichever branch ran above, even when no
            // container click was set.
            bindMsgCardClose(context, widgetId, innerRv, card)
        }
    }


    /**
     * Builds a close_card broadcast carrying the card's msgId and binds it to the close button in
     * the views passed as rv; callers pass the inner card layout.
     */
    private fun bindMsgCardClose(
        context: Context, widgetId: Int, rv: RemoteViews,
        card: WidgetBean.WidgetCard,
    ) {
        val intent = Intent(context, UserActionReceiver::class.java)
        intent.action = "com.alletia.meemo.page_action"
        intent.putExtra("widgetId", widgetId)
        intent.putExtra("from", "local_page_action")
        intent.putExtra("type", "close_card")
        intent.putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
        intent.putExtra("id", card.msgId)
        TLog.d("SmartWidgetHelper", "bindMsgCardClose: card.id: ${card.msgId}")
        // A separate offset from the operate-card one keeps close and button taps on the same
        // widget in different PendingIntents, though both share the action and type ordinal.
        val pi = PendingIntent.getBroadcast(
            context, widgetId + CombineWidgetHelper.REQ_CODE_CLOSE_CARD, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        rv.setOnClickPendingIntent(
            WidgetIdsPrimary.cardCloseButton,
            pi,
        )
    }

    /**
     * 创建root卡片的内部RemoteViews
     * @param context Context
     * @param card 目标卡片
     * @param cardBody 解析后的卡片数据
     * @return RemoteViews
     */
    private fun createCardViews(
        context: Context,
        card: WidgetBean.WidgetCard,
        cardBody: WidgetBean.MessageCard?
    ): RemoteViews? {
        // Returns null for types other than message and calendar, and bindCardViews stops on null.
        // A null or mismatched body still inflates the layout; the content text is then set from
        // null.
        return when (card.cardType) {
            WidgetBean.WidgetCardType.WidgetCardTypeMessage -> {
                val messageCard = cardBody as? WidgetBean.WidgetMessageCard
                RemoteViews(context.packageName, WidgetIdsSecondary.messageCardLayout).also { rv ->
                    rv.setTextViewText(
                        WidgetIdsPrimary.messageContentText,
                        messageCard?.content
                    )
                }
            }

            WidgetBean.WidgetCardType.WidgetCardTypeCalendar -> {
                val calendarCard = cardBody as? WidgetBean.WidgetCalendarCard
                RemoteViews(context.packageName, WidgetIdsSecondary.calendarCardLayout).also { rv ->
                    rv.setTextViewText(
                        WidgetIdsPrimary.calendarContentText,
                        calendarCard?.content
                    )
                }
            }

            else -> null
        }
    }

    /**
     * Sets an exact pixel size only on API 31 (S) and above, where these setters exist; on older
     * versions nothing changes and the layout's own sizes stay.
     */
    private fun setViewSize(
        rv: RemoteViews,
        viewId: Int,
        width: Int,
        height: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setViewLayoutWidth(
                viewId,
                width.toFloat(),
                TypedValue.COMPLEX_UNIT_PX
            )
            rv.setViewLayoutHeight(
                viewId,
                height.toFloat(),
                TypedValue.COMPLEX_UNIT_PX
            )
        }
    }


    /**
     * Sizes the card images, queues up to three downloads (background, small icon, user header)
     * and applies them in one widget update. setUpImageSizeByDP runs first so the header size is
     * known for the round radius, and all three addImageTask calls run before the download so
     * views without a URL are already GONE in rv when it is pushed.
     */
    private fun updateCardImageSync(
        context: Context,
        rv: RemoteViews,
        widgetId: Int,
        cardType: WidgetBean.WidgetCardType,
        cardBg: String?, messageBoard: String?, cardIcon: String?,
        removeBoardPadding: Boolean,
        buttonPadding: Boolean,
    ) {
        val cardRadius = context.resources.getDimensionPixelSize(DimenIds.cardCornerRadius)
        //卡片图片
        val headerSizePx = setUpImageSizeByDP(context, rv, messageBoard.isNullOrEmpty(), cardType, buttonPadding)

        TLog.d("SmartWidgetHelper", "updateCardImageSync: cardRadius=$cardRadius " +
                "headerSizePx=$headerSizePx " +
                "dpi=${context.resources.displayMetrics.densityDpi} " +
                "cardBg=$cardBg " +
                "\nuserHeader=$messageBoard " +
                "\ncardIcon=$cardIcon")


        //批量执行下载和设置
        val fallBacks = mutableMapOf<Int, Int>()//失败后的兜底图
        val pendingUpdateTasks = mutableListOf<CloudInfinite.ImageDownloadTask>()
        // 卡片背景
        val cardBgEnable = (!cardBg.isNullOrEmpty() &&
                (cardType != WidgetBean.WidgetCardType.WidgetCardTypeCalendar
                        || WidgetConfigMgr.optBool("enable_calendar_card_bg", false))
                )
        // The background needs a URL; calendar cards also need enable_calendar_card_bg (default
        // false), so by default a calendar card's background view is GONE.
        addImageTask(
            pendingUpdateTasks,
            rv,
            fallBacks,
            cardBgEnable,
            cardBg,
            WidgetIdsPrimary.cardBackgroundImage,
            cornerRadiusPx = cardRadius,
            WidgetImageFailedScene.FRIEND_BG,
            DrawableIds.cardBgFallback
        )

        //卡片小图标
        addImageTask(
            pendingUpdateTasks,
            rv,
            fallBacks,
            !cardIcon.isNullOrEmpty(),
            cardIcon,
            WidgetIdsPrimary.cardIconImage,
            cornerRadiusPx = 1,
            WidgetImageFailedScene.FRIEND_BG,
            0
        )

        //用户头像
        val headerRadius = if (removeBoardPadding){
            // Half the side gives a circular header, e.g. 120 px gives radius 60; otherwise the
            // header shares the card corner radius. With dynamic sizing off, headerSizePx is the
            // unscaled dimension.
            headerSizePx / 2
        }else cardRadius
        // The header fallback is registered only when a header URL exists; without one the view is
        // GONE and needs none.
        addImageTask(
            pendingUpdateTasks,
            rv,
            fallBacks,
            !messageBoard.isNullOrEmpty(),
            messageBoard,
            WidgetIdsPrimary.userHeaderImage,
            cornerRadiusPx = headerRadius,
            WidgetImageFailedScene.FRIEND_BG,
            DrawableIds.userHeaderFallback
        )

        //执行下载
        val immutableUpdateTasks = pendingUpdateTasks.toList()
        // The copied list keeps later changes to pendingUpdateTasks out of the batch. The callback
        // reads the stored widget type, then posts to the main looper; bitmap setting and the
        // final update happen there and are skipped when the stored type is not a friend widget,
        // so a switched widget is not overwritten with card images.
        CloudInfinite.syncConcurrentDownload(context, immutableUpdateTasks) { result ->
            val curWidget = CombineWidgetHelper.getStoredWidget()
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                if (curWidget == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2 || curWidget == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE) {
                    for ((viewId, bitmap) in result){
                        TLog.d("SmartWidgetHelper", "updateCardImageSync: bitmap for ${AppInfoUtils.resourceName(context, viewId)} -> ${bitmap?.allocationByteCount}")
                        // A null bitmap means the image did not load; the registered fallback
                        // drawable is used, or the view is left as it was when none exists.
                        if (bitmap != null) {
                            rv.setImageViewBitmap(viewId, bitmap)
                        }else{
                            // 设置兜底图
                            val fallbackResId = fallBacks[viewId] ?: 0
                            if (fallbackResId != 0){
                                TLog.d("SmartWidgetHelper", "updateCardImageSync: fallback for ${AppInfoUtils.resourceName(context, viewId)} -> ${AppInfoUtils.resourceName(context, fallbackResId)}")
                                rv.setImageViewResource(viewId, fallbackResId)
                            }
                        }
                    }
                    // 最终更新整个 appwidget
                    AppWidgetHelper.customUpdateWidget(context, widgetId, rv)
                }
                else{
                    TLog.w("SmartWidgetHelper", "updateCardImageSync: not smart card, curWidget=$curWidget")
                }
            }

        }
    }

    /**
     * @return 缩放后的头像尺寸
     */
    fun applyMsgCardHeaderSize(
        context: Context,
        remoteViews: RemoteViews,
    ) : Int{
        // Scales the header dimension resource and applies it as a square; below API S the size is
        // still returned but not applied to the view.
        val ori = context.resources.getDimensionPixelSize(DimenIds.msgCardHeaderSize)
        val scaledSize = calcCardScaledSize(context, ori)
        setViewSize(remoteViews, WidgetIdsPrimary.userHeaderImage, scaledSize, scaledSize)
        return scaledSize
    }

    /**
     * Same as above, but scales a caller-given pixel size instead of the dimension resource.
     */
    fun applyMsgCardHeaderSize(
        context: Context,
        remoteViews: RemoteViews,
        size: Int,
    ) : Int{
        val scaledSize = calcCardScaledSize(context, size)
        setViewSize(remoteViews, WidgetIdsPrimary.userHeaderImage, scaledSize, scaledSize)
        return scaledSize
    }

    /**
     * 绑定卡片视图
     * @param context Context
     * @param widgetId widgetId
     * @param remoteViews RemoteView
     * @param reply 卡片数据
     * @param extra 点击事件的extra
     */
    fun bindCardViews(
        context: Context,
        widgetId: Int,
        remoteViews: RemoteViews,
        reply: WidgetReply?,
        extra: Bundle?,
    ) {
        // Only the first card is shown; the list size matters only for the more indicator below.
        val card = getFirstCard(reply?.card)
        // With no card list the placeholder is hidden and the card container is left untouched.
        if (reply?.card == null) {
            remoteViews.setViewVisibility(WidgetIdsPrimary.cardPlaceholder, View.GONE)
            return
        }
        remoteViews.setViewVisibility(WidgetIdsPrimary.cardPlaceholder, View.GONE)
        // An empty list gives a null card, which, like an unknown type, hides the whole container.
        if (card == null || card.cardType == WidgetBean.WidgetCardType.WidgetCardTypeUnknown) {
            TLog.e("SmartWidgetHelper", "getAndBindCardViews: card is ${card?.cardType}")
            remoteViews.setViewVisibility(WidgetIdsPrimary.smartCardContainer, View.GONE)
            return

        }
        remoteViews.setViewVisibility(WidgetIdsPrimary.smartCardContainer, View.VISIBLE)
        // Clearing old children stops a rebind from stacking a second card layout in the
        // container.
        remoteViews.removeAllViews(WidgetIdsPrimary.smartCardContainer)

        // 卡片布局
        val cardBody = parseSmartCard(card)
        // A failed parse leaves cardBody null but still creates the layout for a known type; only
        // an unsupported type stops here, after the container was already shown and emptied.
        val cardViews = createCardViews(context, card, cardBody)
        if (cardViews == null) {
            TLog.e("SmartWidgetHelper", "getAndBindCardViews: unsupported cardType ${card.cardType}")
            return
        }
        //将卡片内容添加到父布局中
        remoteViews.addView(WidgetIdsPrimary.smartCardContainer, cardViews)
        //多张卡片或日历卡片时显示更多提示
        if (reply.card!!.size <= 1 && card.cardType != WidgetBean.WidgetCardType.WidgetCardTypeCalendar) {
            // The more indicator is hidden only for a single non-calendar card; two or more cards,
            // or any calendar card, show it.
            cardViews.setViewVisibility(WidgetIdsPrimary.cardMoreIndicator, View.GONE)
        } else {
            cardViews.setViewVisibility(WidgetIdsPrimary.cardMoreIndicator, View.VISIBLE)
        }
        //绑定点击事件
        bindCardJumpOrAction(context, widgetId, remoteViews, cardViews, card, cardBody)

        //小组件图片
        val isCardOperation = extra?.getString("type") == "op_card_btn"
        // After an op_card_btn tap, read from extra, a non-empty active background wins over the
        // normal one. These image fields come from card.messageCard, not from the parsed cardBody.
        val cardBg =
            if (isCardOperation && !card.messageCard?.bgImageActive.isNullOrEmpty())
                card.messageCard?.bgImageActive
            else
                card.messageCard?.bgImage

        val messageBoard = card.messageCard?.image
        // imageStyle 1 makes updateCardImageSync use a circular header radius.
        val removeBoardPadding = card.messageCard?.imageStyle == 1
        val iconActive = card.messageCard?.btn?.iconActive
        //图标优先级：
        // 如果执行了按钮点击，且图标active存在，则使用按钮图标active
        // 否则使用按钮图标
        val cardIcon = if (isCardOperation && !iconActive.isNullOrBlank())
            card.messageCard?.btn?.iconActive
        else
            card.messageCard?.btn?.icon
        TLog.d("SmartWidgetHelper", "getAndBindCardViews: isCardOperation: $isCardOperation icon:$cardIcon")

        val cardType = card.cardType
        val buttonPadding = card.messageCard?.buttonPadding
        // A missing buttonPadding counts as false, which hides the padding view.
        updateCardImageSync(context, remoteViews, widgetId, cardType, cardBg, messageBoard, cardIcon, removeBoardPadding, buttonPadding?:false)
    }

    /**
     * A null or empty list gives null.
     */
    fun getFirstCard(cards: List<WidgetBean.WidgetCard>?): WidgetBean.WidgetCard? {
        return cards?.firstOrNull()
    }

    fun getJumpWidgetType(url: String): WidgetCommonType.WidgetInternalType? {
        return if (url.startsWith("widget://")) {
            val uri = Uri.parse(url)
            val id = uri.getQueryParameter("type")?.toIntOrNull() ?: -1
            val jumpWidgetType = WidgetCommonType.WidgetInternalType.entries.getOrNull(id)
            jumpWidgetType ?: WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE
        } else null
    }



    /**
     * 解析不同类型的卡片
     * @param card 卡片
     * @return 解析后的卡片实体类
     */
    fun parseSmartCard(
        card: WidgetBean.WidgetCard?,
    ): WidgetBean.MessageCard? {
        // Deserializes card.body with Gson into the class for the card type. A null card or
        // another type gives null, and any exception is caught, printed and turned into null, so
        // callers see a failure only as a null body.
        return try {
            when (card?.cardType ?: return null) {
                WidgetBean.WidgetCardType.WidgetCardTypeMessage -> {
                    Gson().fromJson(
                        card.body,
                        WidgetBean.WidgetMessageCard::class.java
                    )
                }

                WidgetBean.WidgetCardType.WidgetCardTypeCalendar ->
                    Gson().fromJson(
                        card.body,
                        WidgetBean.WidgetCalendarCard::class.java
                    ) ?: return null

                else -> null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

    }

    /**
     * 可以用于计算 headerSize
     */
    fun calcCardScaledSize(
        context: Context,
        size: Int,
    ) : Int {
        // With enable_dynamic_card_size off (default on) the size is returned unchanged. Otherwise
        // scale_by_screen_width (default on) picks screen-width scaling with factor 1.42, else
        // scaling by the current densityDpi.
        val enableDynamicCardSize = WidgetConfigMgr.optBool("enable_dynamic_card_size", true)
        if (!enableDynamicCardSize) return size
        val scaleByScreenWidth = WidgetConfigMgr.optBool("scale_by_screen_width", true)
        return if (scaleByScreenWidth) ScreenScaleUtil.scaleByScreenWidth(size, context,
            scale = 1.42f,
        ) else{
            val dpi = context.resources.displayMetrics.densityDpi
            ScreenScaleUtil.scaleByDpi(size, dpi)
        }
    }

    /**
     * Applies scaled sizes to the header, icon, margins and text, and returns the header size in
     * pixels. With dynamic sizing off it returns the raw header dimension and touches no view, so
     * the button padding visibility and the default text size are not set in that case either.
     */
    fun setUpImageSizeByDP(
        context: Context,
        remoteViews: RemoteViews,
        noMessageBoard: Boolean,
        cardType: WidgetBean.WidgetCardType,
        showButtonPadding: Boolean,
    ): Int {
        val headerSizePx = context.resources.getDimensionPixelSize(DimenIds.msgCardHeaderSize)
        val enable = WidgetConfigMgr.optBool("enable_dynamic_card_size", true)
        if (!enable){
            return headerSizePx
        }


        //1. 用户头像
        val scaledHeaderSize = applyMsgCardHeaderSize(context, remoteViews)

        //2. 卡片小图标
        val enableSmartCardMargin = WidgetConfigMgr.optBool("enable_smart_card_margin", false)
        val cardIconOrigin = context.resources.getDimensionPixelSize(DimenIds.cardIconWidth)
        val cardIconOriginHeight = context.resources.getDimensionPixelSize(DimenIds.cardIconHeight)

        // Width and height are scaled separately, each from its own dimension resource.
        val widgetIconSize = calcCardScaledSize(context, cardIconOrigin)
        val widgetIconSizeHeight = calcCardScaledSize(context, cardIconOriginHeight)
        setViewSize(remoteViews, WidgetIdsPrimary.cardIconImage, widgetIconSize, widgetIconSizeHeight)

        val widgetTitleSpace = context.resources.getDimensionPixelSize(DimenIds.cardTitleSpace)
        val widgetTitleSpaceSize = calcCardScaledSize(context, widgetTitleSpace)
        if (enableSmartCardMargin
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ){
            // Applied only with enable_smart_card_margin on (default off) and on API S or newer;
            // otherwise the layout's own margin stays.
            remoteViews.setViewLayoutMargin(WidgetIdsPrimary.messageContentText, RemoteViews.MARGIN_START, widgetTitleSpaceSize.toFloat(), TypedValue.COMPLEX_UNIT_PX)
        }

        //按钮间距视图，由 showButtonPadding 控制显示
        remoteViews.setViewVisibility(WidgetIdsPrimary.buttonPaddingView,  if (showButtonPadding) View.VISIBLE else View.GONE)

        // 3. 留言板图片
        val calendarTopMargin = context.resources.getDimensionPixelSize(DimenIds.calendarCardTopMargin)
        val messageBoardTopMargin = context.resources.getDimensionPixelSize(DimenIds.messageBoardTopMargin)
        // Calendar cards use their own top margin for the header view, other cards the message
        // board margin.
        val topMargin =
            if (cardType == WidgetBean.WidgetCardType.WidgetCardTypeCalendar) calendarTopMargin
            else messageBoardTopMargin

        val scaledTopMargin = calcCardScaledSize(context, topMargin)
        if (enableSmartCardMargin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setViewLayoutMargin(WidgetIdsPrimary.userHeaderImage, RemoteViews.MARGIN_TOP, scaledTopMargin.toFloat(), TypedValue.COMPLEX_UNIT_PX)
        }
        // Without a header image the content text is reset to the default size, on API S and above
        // only.
        if (noMessageBoard) {

            val defaultFontSize = context.resources.getDimensionPixelSize(DimenIds.cardDefaultTextSize)
            //只处理默认字号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteViews.setTextViewTextSize(
                    WidgetIdsPrimary.messageContentText,
                    TypedValue.COMPLEX_UNIT_PX,
                    defaultFontSize.toFloat()
                )
            }
        }
        // Returns the scaled header size, which updateCardImageSync uses for the round header
        // radius.
        return scaledHeaderSize
    }

}
