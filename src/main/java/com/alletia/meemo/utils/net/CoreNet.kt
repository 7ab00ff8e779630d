package com.alletia.meemo.utils.net

import android.os.Handler
import android.os.Looper
import app.net.HeaderInterceptor
import app.net.JsonBodyInterceptor
import app.net.LoggingInterceptor
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import netmonitor.NetEventListenerFactory
import netmonitor.SslHandshakeInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The app's HTTP client: posts a JSON body to baseUrl + path and hands the reply, parsed into the
 * callback's type argument, to INetCallback.onResult. A reply body that is a Result gives code and
 * msg; an HTTP error gives its status code, an IO failure -1 and an unreadable body -2.
 */
class CoreNet private constructor() {

    companion object {
        private const val TAG = "CoreNet"
        private val INSTANCE by lazy { CoreNet() }

        @JvmStatic
        fun getInstance(): CoreNet = INSTANCE
    }

    /**
     * Where the backend is: the system property "meemo.base_url", else the stand-in server's default
     * port on this machine. The app's start and the tests may set it.
     */
    @Volatile
    var baseUrl: String = System.getProperty("meemo.base_url") ?: "http://127.0.0.1:8080"

    // Tests swap in a copy made with newBuilder(), which keeps every interceptor installed here.
    internal var client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(JsonBodyInterceptor())
        .addInterceptor(LoggingInterceptor(TAG, setOf("/report/")))
        .addNetworkInterceptor(SslHandshakeInterceptor())
        .eventListenerFactory(NetEventListenerFactory())
        .build()

    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Name of the user's environment (UserMgr env 0 is "test"), part of per-environment keys. */
    fun getEnv(): String {
        val env = UserMgr.getInstance().env
        return if (env == 0) "test" else env.toString()
    }

    /**
     * subpackageApiFormat marks the request so HeaderInterceptor suffixes appversion with the CPU
     * arch (engine sub-packages and widget data are served per arch).
     */
    fun <T> request(
        path: String,
        body: Any?,
        callback: INetCallback<T>?,
        subpackageApiFormat: Boolean = false,
        callbackOnMainThread: Boolean = false
    ) {
        val call = try {
            val builder = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
                .post(gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody(jsonType))
            if (subpackageApiFormat) {
                builder.header("subpackageApiFormat", "true")
            }
            if (runCatching { PBConfigMgr.getInstance().isSwitchOn(SwitchBit.NET_METRICS) }.getOrDefault(false)) {
                builder.tag(NetEventModel::class.java, NetEventModel(path))
            }
            client.newCall(builder.build())
        } catch (e: Throwable) {
            TLog.e(TAG, "request $path: bad request", e)
            deliver(callback, -1, "bad request: $e", null, callbackOnMainThread)
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                TLog.e(TAG, "request $path failed: $e")
                deliver(callback, -1, e.toString(), null, callbackOnMainThread)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        deliver(callback, it.code, "http ${it.code} ${it.message}", null, callbackOnMainThread)
                        return
                    }
                    var body: String? = null
                    val data: T? = try {
                        body = it.body?.string() ?: ""
                        gson.fromJson<T>(body, replyType(callback))
                    } catch (e: IOException) {
                        deliver(callback, -1, e.toString(), null, callbackOnMainThread)
                        return
                    } catch (e: Throwable) {
                        TLog.e(TAG, "request $path: parse error $e")
                        deliver(callback, -2, "parse error: $e", null, callbackOnMainThread)
                        return
                    }
                    val result = data as? Result
                    deliver(callback, result?.code ?: 0, result?.msg ?: "", data, callbackOnMainThread, body)
                }
            }
        })
    }

    private fun <T> deliver(callback: INetCallback<T>?, code: Int, msg: String, data: T?, onMain: Boolean, body: String? = null) {
        if (callback == null) return
        if (onMain) {
            Handler(Looper.getMainLooper()).post { callback.onResult(code, msg, data, body) }
        } else {
            callback.onResult(code, msg, data, body)
        }
    }

    /**
     * T of INetCallback<T>: from the callback's own interfaces, or through its superclasses (e.g. a
     * subclass of a generic base callback), following the type variables they bind.
     */
    private fun replyType(callback: INetCallback<*>?): Type {
        val bound = HashMap<TypeVariable<*>, Type>()
        var cls: Class<*>? = callback?.javaClass
        while (cls != null) {
            for (t in cls.genericInterfaces + listOfNotNull(cls.genericSuperclass)) {
                if (t !is ParameterizedType) continue
                val args = t.actualTypeArguments.map { a -> (a as? TypeVariable<*>)?.let { bound[it] } ?: a }
                val raw = t.rawType as Class<*>
                if (raw == INetCallback::class.java) {
                    return args[0].takeIf { it !is TypeVariable<*> } ?: Any::class.java
                }
                raw.typeParameters.forEachIndexed { i, v -> bound[v] = args[i] }
            }
            cls = cls.superclass
        }
        return Any::class.java
    }
}
