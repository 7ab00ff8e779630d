package com.tencent.kk_image

import android.os.Build

import com.tencent.kk_image.region.RegionDecodeExecutor
import com.tencent.kk_image.region.RegionDecodeTask

import image.BitmapCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** KKImagePlugin */
class KKImagePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "kk_image")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops a detached engine from dispatching calls here.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getMaxMemory" -> {
                result.success(Runtime.getRuntime().maxMemory())
            }
            "decodeImageRegion" -> {
                // Decoding runs on the executor. The task replies to result itself, so nothing is
                // sent from here.
                RegionDecodeExecutor.submit(RegionDecodeTask(call, result))
            }
            "releaseImage" -> {
                releaseImage(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun releaseImage(call: MethodCall, result: MethodChannel.Result) {
        // The standard codec delivers small ints as Integer and larger ones as Long, so Number
        // accepts both.
        val nativeId = call.argument<Number>("id")?.toLong()
        if (nativeId != null) {
            BitmapCache.release(nativeId)
        }
        // Always answers success, even when the id is missing.
        result.success(null)
    }
}
