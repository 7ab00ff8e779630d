package com.alletia.meemo.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import calendar.CalendarWidgetHelper
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.ThreadUtils
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

/**
 * AppWidgetManager facade of the widgets: installed ids per provider, deep links and the
 * click/refresh intents they bind, install records.
 */
object AppWidgetHelper {
    const val TAG = "AppWidgetHelper"

    /**
     * Action of the manual refresh intents UserActionReceiver handles.
     */
    const val ACTION_REFRESH = "com.alletia.meemo.refresh_action"

    /**
     * The deep link opened when a widget's jump url is empty.
     */
    const val DEFAULT_JUMP = "meemo://widget/open"

    enum class OpenGameScene { ACTIVITY, UNIVERSAL }

    private val providers: List<Class<*>>
        get() = listOf(
            MeemoAppLargeWidget::class.java,
            MeemoAppSmallWidget::class.java,
            MeemoBattleWidget::class.java,
            MeemoPopularVSWidget::class.java,
            CommercialWidget::class.java,
        )

    private fun getIds(context: Context, clazz: Class<*>): IntArray {
        return try {
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, clazz)) ?: IntArray(0)
        } catch (t: Throwable) {
            TLog.e(TAG, "getIds $clazz", t)
            IntArray(0)
        }
    }

    fun hasAddedWidget(context: Context): Boolean {
        return hasAddedWidget(context, providers) || CalendarWidgetHelper.getWidgetIds(context).isNotEmpty()
    }

    fun hasAddedWidget(context: Context, classes: List<Class<*>>): Boolean {
        return classes.any { getIds(context, it).isNotEmpty() }
    }

    fun hasAddWidgetFriend(context: Context): Boolean {
        return hasAddedWidget(context, listOf(MeemoAppLargeWidget::class.java, MeemoAppSmallWidget::class.java))
    }

    /**
     * The first installed id of a provider, null when none is installed.
     */
    fun getPartialWidgetId(context: Context, clazz: Class<*>): Int? {
        return getIds(context, clazz).firstOrNull()
    }

    fun getPkWidgetIds(context: Context): IntArray = getIds(context, MeemoPopularVSWidget::class.java)

    fun getWidgetClassById(context: Context, widgetId: Int): Class<*>? {
        return try {
            val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider ?: return null
            Class.forName(provider.className)
        } catch (t: Throwable) {
            TLog.e(TAG, "getWidgetClassById $widgetId", t)
            null
        }
    }

    /**
     * Every installed id of the provider that widgetId belongs to; widgetId alone when its provider
     * is unknown.
     */
    fun getSiblingIds(context: Context, widgetId: Int): IntArray {
        val clazz = getWidgetClassById(context, widgetId) ?: return intArrayOf(widgetId)
        val ids = getIds(context, clazz)
        return if (ids.isEmpty()) intArrayOf(widgetId) else ids
    }

    /**
     * The widget type of an installed id, sent to the server as the widget "size"; "" when the id
     * belongs to no provider of the app.
     */
    fun getWidgetTypeEnum(context: Context, widgetId: Int): Any {
        return when (getWidgetClassById(context, widgetId)) {
            MeemoAppLargeWidget::class.java -> WidgetInternalType.TYPE_FRIEND_4x2
            MeemoAppSmallWidget::class.java -> WidgetInternalType.TYPE_FRIEND_2x2
            MeemoBattleWidget::class.java -> WidgetInternalType.TYPE_BATTLE_RECORD
            MeemoPopularVSWidget::class.java -> WidgetInternalType.TYPE_PK
            CommercialWidget::class.java -> WidgetInternalType.TYPE_COMMERCIAL
            null -> ""
            else -> if (CalendarWidgetHelper.getWidgetIds(context).contains(widgetId)) WidgetInternalType.TYPE_ACTIVITY else ""
        }
    }

    fun isNetworkDisConnected(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            cm.activeNetworkInfo?.isConnected != true
        } catch (t: Throwable) {
            TLog.e(TAG, "isNetworkDisConnected", t)
            false
        }
    }

    fun getWidgetType(ordinal: Int): WidgetInternalType? = WidgetInternalType.entries.getOrNull(ordinal)

    /**
     * The Dart-side type number of a widget type; unknown types become the friend widget.
     */
    fun getDartAppType(type: Int): Int = (WidgetType.entries.getOrNull(type) ?: WidgetType.TYPE_FRIEND).ordinal

    /**
     * The provider of a Dart-side widget type, null for an unknown type.
     */
    fun getWidgetClass(type: Int): Class<*>? {
        return when (WidgetType.entries.getOrNull(type)) {
            WidgetType.TYPE_FRIEND -> MeemoAppLargeWidget::class.java
            WidgetType.TYPE_BATTLE_RECORD -> MeemoBattleWidget::class.java
            WidgetType.TYPE_COMMERCIAL -> CommercialWidget::class.java
            null -> null
        }
    }

    /**
     * Asks the launcher to pin the provider's widget (API 26+).
     */
    fun pinAppWidget(context: Context, clazz: Class<*>, type: Int) {
        try {
            val manager = AppWidgetManager.getInstance(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported) {
                val requested = manager.requestPinAppWidget(ComponentName(context, clazz), null, null)
                TLog.i(TAG, "pinAppWidget type:$type $clazz requested:$requested")
            } else {
                TLog.w(TAG, "pinAppWidget type:$type not supported")
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "pinAppWidget", t)
        }
    }

    fun getWidgetInstallTimeKey(type: WidgetInternalType): String = "widget_install_ts_${type.name}"

    fun getWidgetInstallVersionKey(type: WidgetInternalType): String = "widget_install_ver_${type.name}"

    /**
     * When the widget of this type was first enabled, 0 when never.
     */
    fun getWidgetInstallTime(type: WidgetInternalType): Long = MMKVUtil.decodeLong(getWidgetInstallTimeKey(type), 0L)

    /**
     * In combined mode friend and battle are one widget, so an install request of either matches.
     */
    fun enableInstallCombineReq(): Boolean = WidgetConfigMgr.combineWidget()

    /**
     * The jump url (DEFAULT_JUMP when empty) with "sub" (the stat cookie), params and query added
     * as query parameters; null when the url can't be parsed.
     */
    fun getFinalJumpUri(
        url: String?,
        sub: String?,
        params: Map<String, String>?,
        query: Map<String, String>? = null
    ): Uri? {
        return try {
            val builder = Uri.parse(if (url.isNullOrEmpty()) DEFAULT_JUMP else url).buildUpon()
            if (!sub.isNullOrEmpty()) {
                builder.appendQueryParameter("sub", sub)
            }
            params?.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            query?.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            builder.build()
        } catch (t: Throwable) {
            TLog.e(TAG, "getFinalJumpUri $url", t)
            null
        }
    }

    /**
     * Opens the app with the uri as the launch intent's data.
     */
    fun getOpenIntent(context: Context, reqCode: Int, uri: Uri?): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_VIEW).setPackage(context.packageName)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun bindOnClick(context: Context, rv: RemoteViews, viewId: Int, reqCode: Int, uri: Uri?) {
        rv.setOnClickPendingIntent(viewId, getOpenIntent(context, reqCode, uri))
    }

    /**
     * A manual refresh intent for UserActionReceiver; callers add from, widgetId and extra.
     */
    fun getRefreshIntent(context: Context, type: WidgetInternalType): Intent {
        return Intent(context, UserActionReceiver::class.java).apply {
            action = ACTION_REFRESH
            putExtra("widget_type_ordinal", type.ordinal)
        }
    }

    /**
     * The refresh button (refreshLayout/refreshIcon): the loading icon and no click while loading,
     * otherwise a manual refresh whose extra tells whether it retries a net error.
     */
    fun bindRefreshEvent(
        context: Context, appWidgetId: Int, rv: RemoteViews, type: WidgetInternalType,
        isNetError: Boolean, isLoading: Boolean
    ) {
        rv.setViewVisibility(WidgetIdsPrimary.refreshIcon, View.VISIBLE)
        if (isLoading) {
            rv.setImageViewResource(WidgetIdsPrimary.refreshIcon, DrawableIds.refreshLoading)
            rv.setOnClickPendingIntent(WidgetIdsPrimary.refreshLayout, null)
            return
        }
        rv.setImageViewResource(WidgetIdsPrimary.refreshIcon, DrawableIds.refreshWhite)
        val intent = getRefreshIntent(context, type)
        intent.putExtra("from", "manual")
        intent.putExtra("widgetId", appWidgetId)
        intent.putExtra("extra", Gson().toJson(mapOf("origin" to if (isNetError) "net_error" else "normal")))
        val pi = PendingIntent.getBroadcast(
            context, appWidgetId * 11 + type.ordinal + 13110, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        rv.setOnClickPendingIntent(WidgetIdsPrimary.refreshLayout, pi)
    }

    /**
     * Opens the game on a tap of the activity block (ACTIVITY) or of the card (UNIVERSAL), with the
     * reply's default jump and stat cookie; no click while loading.
     */
    fun bindOpenGameEvent(
        context: Context, reqCode: Int, isLoading: Boolean, rv: RemoteViews, scene: OpenGameScene,
        reply: WidgetReply?, fromCard: Boolean = false, params: Map<String, String>? = null
    ) {
        val viewId = if (scene == OpenGameScene.ACTIVITY) R.id.rel_gift_layout else R.id.c_card_container
        if (isLoading) {
            rv.setOnClickPendingIntent(viewId, null)
            return
        }
        val allParams = mutableMapOf("from" to if (fromCard) "card" else "global", "scene" to scene.name.lowercase())
        params?.let { allParams.putAll(it) }
        val uri = getFinalJumpUri(reply?.config?.defaultJump, reply?.statCookie, allParams)
        bindOnClick(context, rv, viewId, reqCode, uri)
    }

    /**
     * The friend list (R.id.lv_friend_list) as a collection of the reply's friends (API 31+). Each item
     * shows the default avatar until its friend's avatar has loaded (CloudInfinite), then the widget is
     * pushed again.
     */
    fun bindListView(context: Context, rv: RemoteViews, appWidgetId: Int, reply: WidgetReply) {
        val friends = reply.friends?.list
        if (friends.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rv.setViewVisibility(R.id.lv_friend_list, View.GONE)
            return
        }
        rv.setViewVisibility(R.id.lv_friend_list, View.VISIBLE)
        val items = RemoteViews.RemoteCollectionItems.Builder()
        val itemViews = friends.mapIndexed { index, _ ->
            val item = RemoteViews(context.packageName, R.layout.widget_friend_list_item)
            item.setImageViewResource(R.id.iv_friend_avatar, DrawableIds.defaultAvatar)
            items.addItem(index.toLong(), item)
            item
        }
        rv.setRemoteAdapter(R.id.lv_friend_list, items.build())
        TLog.d(TAG, "bindListView $appWidgetId friends:${friends.size}")
        val size = context.resources.getDimensionPixelSize(R.dimen.dp_32)
        ThreadUtils.execute {
            val avatars = friends.map {
                if (it.avatar.isEmpty()) null
                else CloudInfinite.syncGetBitmap(context, it.avatar, size, scene = WidgetImageFailedScene.FRIEND_LIST_AVATAR)
            }
            if (avatars.any { it != null }) {
                Handler(Looper.getMainLooper()).post {
                    avatars.forEachIndexed { index, avatar ->
                        avatar?.let { itemViews[index].setImageViewBitmap(R.id.iv_friend_avatar, it) }
                    }
                    customUpdateWidget(context, appWidgetId, rv)
                }
            }
        }
    }

    /**
     * Each widget's latest render (BaseAppWidget.onUpdate keeps it).
     */
    val latestViews = ConcurrentHashMap<Int, RemoteViews>()

    /**
     * Pushes a widget's whole RemoteViews again (after its images have loaded), while they are still
     * the widget's latest render, so an older render never comes back.
     */
    fun customUpdateWidget(context: Context, appWidgetId: Int, rv: RemoteViews) {
        if (latestViews[appWidgetId] !== rv) {
            TLog.d(TAG, "customUpdateWidget $appWidgetId: drawn again since, not pushed")
            return
        }
        try {
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv)
        } catch (t: Throwable) {
            TLog.e(TAG, "customUpdateWidget $appWidgetId", t)
        }
    }

    fun updateBitmap(bitmap: Bitmap, context: Context, rv: RemoteViews, viewId: Int, appWidgetId: Int) {
        rv.setImageViewBitmap(viewId, bitmap)
        customUpdateWidget(context, appWidgetId, rv)
    }
}
