/*
 * Re-wraps the body of POST requests whose media subtype is json. The body is copied into memory,
 * and a new RequestBody is built with the same media type and bytes. Other requests pass through
 * untouched.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * json body编码处理
 *
 */
class JsonBodyInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val requestBody = request.body
        val hasRequestBody = requestBody != null
        val isPost = request.method == "POST"

        if (isPost && hasRequestBody) {
            val contentLength = requestBody!!.contentLength()
            // A length of 2 or less, such as "{}" or -1 for unknown, skips the copy.
            if (contentLength > 2) {
                val contentType = requestBody.contentType()
                // The subtype check is exact: "application/json; charset=utf-8" matches, but
                // "application/vnd.api+json" does not.
                if ("json" == contentType?.subtype) {

                    val buffer = Buffer()
                    requestBody.writeTo(buffer)
                    val newBody = RequestBody.create(contentType, buffer.readByteString())
                    request = request.newBuilder().post(newBody).build()
                }
            }
        }

        return chain.proceed(request)
    }

}
