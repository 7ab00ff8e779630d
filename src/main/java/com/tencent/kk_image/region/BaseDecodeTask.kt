package com.tencent.kk_image.region

import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** A decode request run on RegionDecodeExecutor; a task that throws answers "" like a failed decode. */
abstract class BaseDecodeTask(val call: MethodCall, val result: MethodChannel.Result) : Runnable {

    abstract fun execute()

    override fun run() {
        try {
            execute()
        } catch (t: Throwable) {
            Log.e("KKImagePlugin", "decode task failed", t)
            post { result.success("") }
        }
    }

    /** Replies go to Dart on the main thread. */
    protected fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
