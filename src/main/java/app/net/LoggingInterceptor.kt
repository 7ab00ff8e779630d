/*
 * Logs each request and response through TLog.v under the given tag, unless the URL's encoded path
 * contains an excludePaths entry. intercept logs the request line, headers and body, then times
 * chain.proceed. After that it logs the status, headers and body. Errors in either logging step
 * are logged and swallowed so the call goes on, while a failure of proceed is logged and rethrown.
 */
package app.net

import com.alletia.common.log.TLog
import java.io.IOException
import kotlin.text.Charsets.UTF_8
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * okhttp 日志
 *
 */
class LoggingInterceptor(
    private val tag: String,
    private val excludePaths: Set<String?>,
) : Interceptor {

    /**
     * Names are matched ignoring case in headerValue, and a matching value is masked in both
     * request and response logs.
     */
    private val redactedHeaders = setOf("ticket", "Authorization", "Cookie", "Set-Cookie")

    private fun headerValue(name: String, value: String): String =
        if (redactedHeaders.any { it.equals(name, ignoreCase = true) }) "██" else value

    @Throws(IOException::class)
    private fun logRequest(request: Request) {
        log("--> " + request.method + " " + request.url)
        // A request without a body ends its log right after the request line, so its headers are
        // not logged.
        val requestBody = request.body ?: run {
            log("--> END " + request.method)
            return
        }

        val contentType = requestBody.contentType()
        val contentLength = requestBody.contentLength()
        if (contentType != null) {
            log("Content-Type: $contentType")
        }

        // -1 means the length is unknown.
        if (contentLength != -1L) {
            log("Content-Length: $contentLength")
        }

        val headers = request.headers
        var i = 0
        val count = headers.size
        while (i < count) {
            val name = headers.name(i)

            // Skip headers from the request body as they are explicitly logged above.
            if ("Content-Type".equals(name, ignoreCase = true)
                || "Content-Length".equals(name, ignoreCase = true)
            ) {
                i++
                continue
            }

            log(name + ": " + headerValue(name, headers.value(i)))
            i++
        }

        val buffer = Buffer()
        // The whole body is copied into memory to print it. The charset falls back to UTF-8 when
        // there is no content type or it names no charset.
        requestBody.writeTo(buffer)
        val charset = contentType?.charset(UTF_8) ?: UTF_8
        log("")
        log(buffer.readString(charset))
        log("--> END " + request.method + " (" + contentLength + "-byte body)")
    }

    @Throws(IOException::class)
    private fun logResponse(response: Response, tookMs: Long) {
        val responseBody = response.body
        // A missing body counts as -1 and is shown as "unknown-length".
        val contentLength = responseBody?.contentLength() ?: -1L
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        log(
            "<-- " + response.code + " " + response.message + " "
                    + response.request.url + " (" + tookMs + "ms, " + bodySize + " body)"
        )

        val headers = response.headers
        var i = 0
        val count = headers.size
        while (i < count) {
            log(headers.name(i) + ": " + headerValue(headers.name(i), headers.value(i)))
            i++
        }

        // Only a missing body or a declared length of 0 stops here; an unknown length (-1) still
        // goes on to read the body.
        if (responseBody == null || contentLength == 0L) {
            log("<-- END HTTP")
            return
        }

        val source = responseBody.source()
        // Buffers the whole body without consuming it, so the caller can still read the full body
        // later. The clone below reads a copy.
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        val buffer = source.buffer
        val charset = responseBody.contentType()?.charset(UTF_8) ?: UTF_8

        if (buffer.size != 0L) {
            log("")
            log(buffer.clone().readString(charset))
        }

        // This is the count of bytes actually buffered, which can differ from the declared length.
        log("<-- END HTTP (" + buffer.size + "-byte body)")
    }

    /**
     * Any Throwable from TLog is dropped so logging can never fail a call.
     */
    private fun log(message: String) {
        try {
            TLog.v(tag, message)
        } catch (_: Throwable) {
            // no-op
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // A null pattern becomes "", which every path contains, so one null entry skips logging
        // for all requests. An empty set logs everything. Any error during the check also means
        // skip.
        val skip = try {
            val path = request.url.encodedPath
            excludePaths.any { pattern -> path.contains(pattern ?: "") }
        } catch (_: Throwable) {
            true
        }
        if (skip) return chain.proceed(request)

        try {
            logRequest(request)
        } catch (e: Throwable) {
            // Log the failure but don't rethrow, to allow the request to proceed.
            log("log request error: ${e.message}")
        }

        val startNs = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Throwable) {
            log("<-- HTTP FAILED: $e")
            throw e
        }

        // Nanoseconds to whole milliseconds, e.g. 2_500_000 ns gives 2 ms. Only proceed is timed,
        // not the request logging.
        val tookMs = (System.nanoTime() - startNs) / 1_000_000

        try {
            logResponse(response, tookMs)
        } catch (e: Throwable) {
            log("log response error: ${e.message}")
        }

        return response
    }
}
