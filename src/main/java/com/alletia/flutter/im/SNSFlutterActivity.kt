package com.alletia.flutter.im

import android.os.Bundle

import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter_flog.FlutterFlogPlugin
import com.alletia.flutter_qapm.FlutterQAPMPlugin
import com.alletia.flutter_qapm.LifecycleOwnerObserver
import com.alletia.meemo.appwidget.util.UniversalWidgetDispatcher
import com.alletia.meemo.foreground_service.ForegroundServicePlugin
import com.alletia.meemo.tdm_plugin.TdmPlugin
import com.tencent.kk_image.KKImagePlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter host page. It opens the route of the launch intent's "init_router" (else its VIEW
 * link); its engine carries the app's plugins and its lifecycle is reported to QAPM under that route.
 */
class SNSFlutterActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The launch route is handled before init_router is read: an issued pin request ends the
        // page, otherwise init_router may have been rewritten to the guide route.
        if (UniversalWidgetDispatcher.handleIntent(this, intent)) finish()
        // A package installed before this process started: the engine starts with it, as after a download.
        if (EngineResMgr.instance.isUseRemoteRes) {
            AssetsLoader.getInstance().getAssetsInfo()?.let { EngineResMgr.instance.useAssets(it) }
        }
        super.onCreate(savedInstanceState)
        val observer = LifecycleOwnerObserver()
        observer.owner = this
        observer.route = intent.getStringExtra("init_router") ?: intent.dataString ?: "/"
        lifecycle.addObserver(observer)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(FlutterFlogPlugin())
        flutterEngine.plugins.add(FlutterQAPMPlugin())
        flutterEngine.plugins.add(TdmPlugin())
        flutterEngine.plugins.add(ForegroundServicePlugin())
        flutterEngine.plugins.add(KKImagePlugin())
    }
}
