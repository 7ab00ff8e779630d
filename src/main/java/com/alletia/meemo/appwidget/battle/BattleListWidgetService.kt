/*
 * Supplies the battle widget's record list rows. The factory parses the JSON record array from the
 * intent it was created with. It builds one row per record, colouring the result text when its
 * colour parses. Each row's tap merges an empty fill-in into the list's template intent.
 */
package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.util.ColorUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The battle widget's record list, one row per record of the intent's "battle_list_data" (set by
 * BattleWidgetHelper.bindRecordList). A row's tap fills in the list's template intent.
 */
class BattleListWidgetService : RemoteViewsService() {
    /**
     * Each factory keeps the intent the host passed for its list.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = RecordFactory(applicationContext, intent)

    private class RecordFactory(private val context: Context, private val intent: Intent) : RemoteViewsFactory {
        private var records: List<Battle.BRWidgetRecord> = emptyList()

        // Parses immediately, so getCount is valid before the first data-change call.
        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            val type = object : TypeToken<List<Battle.BRWidgetRecord>>() {}.type
            // Reads the intent captured at construction, so each call parses the same extra. A
            // missing extra gives an empty list and zero rows.
            records = intent.getStringExtra("battle_list_data")?.let { Gson().fromJson(it, type) } ?: emptyList()
            TLog.d(
                BattleWidgetHelper.TAG,
                "list of widgetId:${intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)} records:${records.size} " +
                        "highlight:${intent.getBooleanExtra("battle_list_has_highlight", false)} ts:${intent.getLongExtra("ts", 0)}"
            )
        }

        override fun onDestroy() {}

        override fun getCount(): Int = records.size

        override fun getViewAt(position: Int): RemoteViews {
            // position is below getCount, which is the list size.
            val record = records[position]
            val rv = RemoteViews(context.packageName, R.layout.widget_battle_list_item)
            rv.setTextViewText(R.id.battle_item_result, record.result)
            // An empty or unparseable colour leaves the layout's own colour.
            ColorUtil.parseColor(record.color ?: "")?.let { rv.setTextColor(R.id.battle_item_result, it) }
            rv.setTextViewText(R.id.battle_item_text, record.text)
            rv.setTextViewText(R.id.battle_item_time, record.time)
            // An empty fill-in keeps the template intent unchanged for every row.
            rv.setOnClickFillInIntent(R.id.battle_item_layout, Intent())
            return rv
        }

        // Null lets the host show its default loading view.
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        // Ids are positions and not stable, so the host does not reuse rows by id across changes.
        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = false
    }
}
