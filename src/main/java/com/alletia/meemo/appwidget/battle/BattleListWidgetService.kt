package com.alletia.meemo.appwidget.battle

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.alletia.meemo.appwidget.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The battle widget's record list, one row per record of the intent's "battle_list_data". The rows'
 * content comes with the battle widget's own issue.
 */
class BattleListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = RecordFactory(applicationContext, intent)

    private class RecordFactory(private val context: Context, private val intent: Intent) : RemoteViewsFactory {
        private var records: List<Battle.BRWidgetRecord> = emptyList()

        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            val type = object : TypeToken<List<Battle.BRWidgetRecord>>() {}.type
            records = intent.getStringExtra("battle_list_data")?.let { Gson().fromJson(it, type) } ?: emptyList()
        }

        override fun onDestroy() {}

        override fun getCount(): Int = records.size

        override fun getViewAt(position: Int): RemoteViews = RemoteViews(context.packageName, R.layout.widget_battle_list_item)

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = false
    }
}
