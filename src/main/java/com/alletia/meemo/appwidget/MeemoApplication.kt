package com.alletia.meemo.appwidget

import android.app.Application
import androidx.work.Configuration
import com.alletia.common.log.TLog
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.meemo.appwidget.dynamic.LuaScriptDownloader
import com.alletia.meemo.appwidget.dynamic.LuaScriptManager
import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReq
import flags.ConfigCallback

/**
 * The app's start: gives the shared singletons their context, then starts the config fetch, the
 * patch check, the Lua scripts and their update check, and the widget alarms when a widget is
 * installed. CoreNet reads its base URL setting (system property "meemo.base_url") itself.
 * WorkManager is initialised on demand from [workManagerConfiguration].
 */
class MeemoApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppInfoUtils.init(this)
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, kv: Map<String, String>) {
                TLog.i(TAG, "config fetched: code=$code keys=${kv.size}")
            }
        }, true, true)
        ConchDownloader.setContext(this)
        ConchDownloader.getPatchInfo()
        LuaScriptManager.init(this)
        LuaScriptDownloader.checkAndUpdate(this)
        if (AppWidgetHelper.hasAddedWidget(this)) {
            WidgetAlarmMgr.startRegisterJob(this)
        }
    }

    companion object {
        private const val TAG = "MeemoApplication"
    }
}
