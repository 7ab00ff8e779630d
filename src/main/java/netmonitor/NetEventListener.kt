/*
 * OkHttp calls these hooks as a call moves through DNS, connect, TLS, request and response. Each
 * start hook stores System.nanoTime, and the matching end hook writes the elapsed milliseconds
 * into the model. finish runs from callEnd or callFailed: it fills in the error and total time,
 * logs the model and reports it. The start times are plain instance fields, so one instance serves
 * one call at a time.
 */
package netmonitor

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.net.NetEventModel
import com.alletia.meemo.utils.report.ReportManager
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol

/**
 * Records the phases of one call into its model and reports the model once, when the call ends or
 * fails. The event report's own calls are not reported, so reporting never feeds itself.
 */
class NetEventListener(private val seqId: Long, private val model: NetEventModel) : EventListener() {
    private val TAG = "NetEventListener"
    private val reported = AtomicBoolean(false)
    private var callStart = 0L
    private var dnsStart = 0L
    private var connectStart = 0L
    private var secureStart = 0L
    private var requestStart = 0L

    /**
     * Converts nanoseconds to whole milliseconds by truncation, so 2,500,000 ns gives 2.
     */
    private fun msSince(start: Long) = (System.nanoTime() - start) / 1_000_000

    override fun callStart(call: Call) {
        model.seqId = seqId
        callStart = System.nanoTime()
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStart = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        model.dnsMs = msSince(dnsStart)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStart = System.nanoTime()
    }

    override fun secureConnectStart(call: Call) {
        secureStart = System.nanoTime()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        model.tlsMs = msSince(secureStart)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        model.connectMs = msSince(connectStart)
        model.protocol = protocol?.toString()
    }

    override fun requestHeadersStart(call: Call) {
        requestStart = System.nanoTime()
    }

    override fun responseHeadersStart(call: Call) {
        model.ttfbMs = msSince(requestStart)
    }

    override fun callEnd(call: Call) {
        finish(null)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        finish(ioe.toString())
    }

    private fun finish(error: String?) {
        // compareAndSet lets only the first of callEnd and callFailed through, so a call is
        // reported once even if both fire.
        if (!reported.compareAndSet(false, true)) return
        model.error = error
        model.totalMs = msSince(callStart)
        TLog.d(TAG, model.toString())
        // Trimming slashes on both sides makes "report/event" and "/report/event" compare equal.
        // Without this check, each event report's own request would produce another report.
        if (model.path.trim('/') != ReportManager.EVENT_PATH.trim('/')) {
            ReportManager.reportEvent("ei", model.toMap())
        }
    }
}
