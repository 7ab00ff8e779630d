/*
 * A Flutter plugin that answers device and app queries over the flutter_qapm method channel and
 * sends lifecycle events back to Dart. Attaching stores the application context, installs the call
 * handler and registers listeners with LifecycleMonitor and SlowFunctionMonitor; detaching clears
 * all three. Lifecycle events are posted through a main-looper handler, so the channel is always
 * invoked on the main thread.
 */
package com.alletia.flutter_qapm

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import appstate.AppStateUtil

import com.alletia.flutter_qapm.slow_function.SlowFunctionMonitor
import com.alletia.meemo.utils.AppInfoUtils

import emulator.EmulatorDetector

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import lifecycle.LifecycleListener
import lifecycle.LifecycleMonitor

import root.RootDetector

import slowfunction.SlowFunctionListener

import vpn.VpnDetector

class FlutterQAPMPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        this.context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_qapm")
        channel.setMethodCallHandler(this)

        registerSlowFunctionListener()
        registerLifecycleListener()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the monitor listeners stops events from being sent to a channel whose engine
        // has gone.
        channel.setMethodCallHandler(null)
        LifecycleMonitor.setListener(null)
        SlowFunctionMonitor.setListener(null)
    }

    companion object {
        private var TAG = FlutterQAPMPlugin::class.java.simpleName
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "isJailBroken") {
            // context is lateinit, so this guard answers false instead of throwing when a call
            // arrives before attachment.
            if (this::context.isInitialized) {
                result.success(RootDetector.isDeviceRooted(context))
            } else {
                result.success(false)
            }
        } else if (call.method == "isRealDevice") {
            result.success(!EmulatorDetector.isEmulator())
        } else if (call.method == "isVpnActive") {
            result.success(VpnDetector.isVpnActive())
        } else if (call.method == "syncEngineMonitor") {
            result.success(EngineMonitor.sync())
        } else if (call.method == "syncTimeStamp") {
            val arguments = call.arguments
            // Arguments that are not a map are ignored, and the call still succeeds with null.
            if (arguments is Map<*, *>) {
                val timestamp = arguments["timestamp"]
                Log.d(TAG, "syncTimeStamp-timestamp:$timestamp")
            }
            result.success(null)
        } else if (call.method == "startSlowFunctionMonitor") {
            // The reply is null whatever interval and threshold are passed.
            val arguments = call.arguments
            if (arguments is Map<*, *>) {
                Log.d(TAG, "start slow function monitor")
                val interval = arguments["interval"]
                val threshold = arguments["threshold"]
            }
            result.success(null)
        } else if (call.method == "stopSlowFunctionMonitor") {
            Log.d(TAG, "stop slow function monitor")
            result.success(null)
        } else if (call.method == "getBuildId") {
            // Named from the installed build (package, version name and code), so every call gives
            // the same id until another build is installed.
            val build = "${context.packageName}:${AppInfoUtils.getAppVersion()}:${AppInfoUtils.gameVersionCode()}"
            // nameUUIDFromBytes yields a name-based version 3 UUID of the UTF-8 bytes of the build
            // string.
            result.success(UUID.nameUUIDFromBytes(build.toByteArray()).toString())
        } else if (call.method == "isAppForeground") {
            result.success(AppStateUtil.isAppForeground(context))
        } else {
            // Any other method name is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    private fun registerSlowFunctionListener() {
        // The listener overrides nothing, so only the interface's default behaviour applies.
        SlowFunctionMonitor.setListener(object : SlowFunctionListener {})
    }

    private fun registerLifecycleListener() {
        LifecycleMonitor.setListener(object : LifecycleListener {
            override fun onLifecycleEvent(state: String, route: String) {
                // Dart receives a map with the keys state and route.
                val msg = HashMap<String, String?>().apply {
                    put("state", state)
                    put("route", route)
                }
                handler.post(Runnable { channel.invokeMethod("qapm_lifecycle", msg) })
            }
        })
    }
}
