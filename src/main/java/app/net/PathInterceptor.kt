/*
 * Stores the URI path of each request it sees in a private field and passes the request on
 * unchanged.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 路径拦截器
 */
class PathInterceptor : Interceptor {
    private var path = ""
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        path = request.url.toUri().path

        if (request.body != null && request.body!!.contentLength() >= 128) {
            request.header("Content-Encoding")
        }
        return chain.proceed(request)
    }

    companion object
}
