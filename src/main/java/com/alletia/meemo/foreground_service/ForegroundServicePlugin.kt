/*
 * Connects the Flutter "foreground_service" method channel to ForegroundServiceController.
 * onAttachedToEngine creates the channel, registers this plugin as its handler and keeps the
 * application context, which onMethodCall passes on to start or stop the service. Method calls
 * depend on attach having run first, since channel and context are lateinit; onDetachedFromEngine
 * unregisters the handler.
 */
package com.alletia.meemo.foreground_service

import android.content.Context
import android.os.Build
import android.util.Log

import foreground.ForegroundServiceController

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ForegroundServicePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private val logTag = "ForegroundServicePlugin"
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "foreground_service")
    channel.setMethodCallHandler(this)
    // The application context is not tied to any activity, so it stays usable for the service
    // calls.
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.i(logTag, "onMethodCall:${call.method}")

    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "startService" -> {
        // Replies success(null) as soon as the controller call returns, so Dart does not wait for
        // the service to be running.
        ForegroundServiceController.start(context)
        result.success(null)
      }
      "stopService" -> {
        ForegroundServiceController.stop(context)
        result.success(null)
      }
      else -> {
        // Any other method name is answered with notImplemented.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
