package com.alletia.meemo.utils.net

import android.os.Handler
import android.os.Looper
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Posts JSON bodies to baseUrl + path and parses the reply into the callback's type argument.
 * baseUrl is a setting: the system property "meemo.base_url", or set by the app's start.
 */
class CoreNet private constructor() {

    companion object {
        private const val TAG = "CoreNet"
        private val INSTANCE = CoreNet()

        @JvmStatic
        fun getInstance(): CoreNet = INSTANCE
    }

    @Volatile
    var baseUrl: String = System.getProperty("meemo.base_url") ?: "http://localhost:8080/"

    private val client = OkHttpClient()
    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** The environment's name, part of per-environment cache keys. */
    fun getEnv(): String = UserMgr.getInstance().env.toString()

    fun <T> request(
        path: String,
        body: Any?,
        callback: INetCallback<T>?,
        flag: Boolean = false,
        callbackOnMainThread: Boolean = false
    ) {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val request = try {
            Request.Builder().url(url).post(gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody(json)).build()
        } catch (e: Throwable) {
            deliver(callback, -1, "bad request: $e", null, callbackOnMainThread)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                TLog.e(TAG, "request $path failed", e)
                deliver(callback, -1, e.toString(), null, callbackOnMainThread)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        deliver(callback, it.code, "http ${it.code}", null, callbackOnMainThread)
                        return
                    }
                    try {
                        val text = it.body?.string() ?: ""
                        val type = callback?.let { cb -> replyType(cb.javaClass) } ?: Result::class.java
                        val data: T? = gson.fromJson(text, type)
                        val result = data as? Result ?: gson.fromJson(text, Result::class.java)
                        val code = result?.code ?: 0
                        deliver(callback, code, result?.msg ?: "", if (code == 0) data else null, callbackOnMainThread)
                    } catch (e: Throwable) {
                        TLog.e(TAG, "parse $path failed", e)
                        deliver(callback, -2, "parse error: $e", null, callbackOnMainThread)
                    }
                }
            }
        })
    }

    private fun <T> deliver(callback: INetCallback<T>?, code: Int, msg: String, data: T?, onMain: Boolean) {
        if (callback == null) return
        val run = Runnable { callback.onResult(code, msg, data) }
        if (onMain) Handler(Looper.getMainLooper()).post(run) else run.run()
    }

    /** T of INetCallback<T>, from the callback's interfaces or, failing that, its superclasses. */
    private fun replyType(cls: Class<*>): Type? {
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (t in c.genericInterfaces) {
                if (t is ParameterizedType && t.rawType == INetCallback::class.java) return t.actualTypeArguments[0]
            }
            val sup = c.genericSuperclass
            if (sup is ParameterizedType) return sup.actualTypeArguments[0]
            c = c.superclass
        }
        return null
    }
}
