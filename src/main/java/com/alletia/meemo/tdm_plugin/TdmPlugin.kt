/*
 * Bridges the com.alletia.meemo/tdm_plugin Flutter method channel to a TdmDelegate.
 * onAttachedToEngine must run before any call arrives, because it sets the context, builds the
 * delegate and then registers this handler. Verbose mode is on only when a tdm_verbose file exists
 * in the app's external log directory.
 */
package com.alletia.meemo.tdm_plugin

import android.content.Context
import androidx.annotation.Keep
import java.io.File
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tdm.TdmDelegate

@Keep
class TdmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var delegate: TdmDelegate

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        val logDir = context.getExternalFilesDir("log")
        // If logDir is null, File(null, name) treats the name as a relative path.
        val verbose = File(logDir, "tdm_verbose").exists()
        delegate = TdmDelegate(context, verbose)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.alletia.meemo/tdm_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reportEvent" -> delegate.reportEvent(call, result)
            "setLogDebug" -> {
                val debug = call.argument<Boolean>("debug")
                // If the debug argument is null, no reply is sent on result.
                debug?.let {
                    delegate.setDebug(debug)
                    result.success(true)
                }
            }
            else -> result.notImplemented()
        }
    }
}
