/*
 * Tests CoreNet and the two reporters built on it against a StubServer. UserMgr is filled from a
 * query-style string so that user fields and headers have known values. Requests are asynchronous,
 * so each case waits on a latch or polls the server's recorded requests. The cases cover parsing a
 * reply into the callback's generic type, HTTP errors, event and QAPM reports, interceptor headers
 * and log redaction, and TLS details in the net_metrics report. The companion's awaitBody is also
 * used by PBConfigFetchTest.
 */
package com.alletia.meemo.utils.net

import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReply
import com.alletia.meemo.utils.iswitch.BitSetSwitch
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.report.QAPMReport
import com.alletia.meemo.utils.report.ReportUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class CoreNetTest {
    private lateinit var server: StubServer

    @Before fun setUp() {
        // CoreNet is a singleton, so its base URL is repointed at this test's server each time.
        server = StubServer.start(0)
        CoreNet.getInstance().baseUrl = server.baseUrl()
        // The openId, uid, ticket, region and appVersion set here are the values the header and
        // common-field assertions expect.
        UserMgr.getInstance().init("openId=o1&uid=u1&ticket=secret-ticket&env=0&lang=en&accountregion=US&appVersion=3.2.1")
        // Drops any config reply PBConfigMgr still holds from an earlier test.
        listOf("cachedReply", "remoteReply").forEach {
            PBConfigMgr::class.java.getDeclaredField(it).apply { isAccessible = true }.set(PBConfigMgr.getInstance(), null)
        }
    }

    @After fun tearDown() = server.stop()

    private fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject

    /**
     * An abstract generic subclass of INetCallback. The first request checks that ClientKVReply is
     * still found as the reply type when the callback is an anonymous subclass of this base.
     */
    abstract class BaseCallback<X>(val latch: CountDownLatch) : INetCallback<X>

    @Test
    fun replyIsParsedIntoTheTypeOfAGenericBaseAndHttpFailureIsNotSuccess() {
        var got: Pair<Int, ClientKVReply?>? = null
        /**
         * A count of 2, one for each request, since both answer asynchronously.
         */
        val latch = CountDownLatch(2)
        CoreNet.getInstance().request("/config/clientkv", null, object : BaseCallback<ClientKVReply>(latch) {
            override fun onResult(code: Int, msg: String, data: ClientKVReply?) { got = code to data; latch.countDown() }
        })
        var missing: Int? = null
        /**
         * An unknown path yields its HTTP status, 404, as the code instead of a success.
         */
        CoreNet.getInstance().request("no/such/path", null, object : INetCallback<ClientKVReply> {
            override fun onResult(code: Int, msg: String, data: ClientKVReply?) { missing = code; latch.countDown() }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertEquals(0, got!!.first)
        assertEquals("1", got!!.second!!.kv!!["enable_smart_widget"])
        assertEquals(404, missing)
    }

    @Test
    fun reportEventReachesTheServerWithEventAndUserFields() {
        ReportUtil.reportEvent("ei", mapOf("name" to "widget_icon_failed", "scene" to "FRIEND_BG"))
        // The report body carries the event type, the params under param, and the user fields
        // under common.
        val body = json(awaitBody(server, "report/event", "widget_icon_failed"))
        assertEquals("ei", body["type"].asString)
        assertEquals("FRIEND_BG", body["param"].asJsonObject["scene"].asString)
        assertEquals("o1", body["common"].asJsonObject["openid"].asString)
        assertEquals("u1", body["common"].asJsonObject["uid"].asString)
    }

    @Test
    fun qapmReportRenamesFromAddsCommonParamsAndCallsBackSuccess() {
        val latch = CountDownLatch(1)
        var reported = false
        // The first map's "from" must arrive renamed to s_from. The second map's entries land in
        // common beside the user fields.
        QAPMReport.report(3, hashMapOf("from" to "widget", "name" to "launch"), hashMapOf("k" to "v"),
            object : QAPMReport.ReportResultCallback {
                override fun onResult(success: Boolean, msg: String) { reported = success; latch.countDown() }
            })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertTrue(reported)
        val body = json(server.await("qapm/report/send", 1000)!!.body)
        assertEquals(3, body["scene"].asInt)
        assertEquals("widget", body["param"].asJsonObject["s_from"].asString)
        assertNull(body["param"].asJsonObject["from"])
        val common = body["common"].asJsonObject
        assertEquals("v", common["k"].asString)
        assertEquals("o1", common["openid"].asString)
        assertEquals("US", common["region"].asString)
        assertEquals("3.2.1", common["sdk_version"].asString)
    }

    @Test
    fun installedInterceptorsSetHeadersBodyLengthAndRedactTheTicketInTheLog() {
        val latch = CountDownLatch(1)
        // A body is sent so that the content-length header can be compared with the bytes the
        // server received.
        CoreNet.getInstance().request("config/clientkv", mapOf("keys" to listOf("a", "b")), object : INetCallback<ClientKVReply> {
            override fun onResult(code: Int, msg: String, data: ClientKVReply?) = latch.countDown()
        }, true)
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        val r = server.await("config/clientkv", 1000)!!
        assertEquals("o1", r.header("openid"))
        assertEquals("secret-ticket", r.header("ticket"))
        assertEquals("103", r.header("appid"))
        assertEquals("3.2.1_" + AppInfoUtils.cpuArch(), r.header("appversion"))
        assertEquals(r.body.toByteArray().size.toString(), r.header("content-length"))

        // A raw call on the same client with a separateAarSoApi header gets a different
        // appversion: the app version, the aar version, and a _sep_so suffix.
        val raw = Request.Builder().url(server.baseUrl() + "/config/clientkv").header("separateAarSoApi", "true")
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        CoreNet.getInstance().client.newCall(raw).execute().close()
        assertEquals("3.2.1_" + AppInfoUtils.aarVersion() + "_sep_so", server.requests().last().header("appversion"))

        // Log lines under the CoreNet tag must show the ticket header masked and never contain the
        // ticket value.
        val log = ShadowLog.getLogsForTag("CoreNet").map { it.msg }
        assertTrue(log.contains("ticket: ██"))
        assertFalse(log.any { it.contains("secret-ticket") })
    }

    @Test
    fun withNetMetricsOnTheModelGetsTheTlsVersionOverTls() {
        // A self-signed localhost certificate that the server presents and the client trusts, so a
        // real TLS handshake takes place.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(cert).build()
        val clientCerts = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        val tls = MockWebServer()
        // Only report/event bodies are queued; the metrics report is then picked out by its
        // net_metrics text.
        val bodies = java.util.concurrent.LinkedBlockingQueue<String>()
        tls.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/report/event") bodies.add(request.body.readUtf8())
                return MockResponse().setBody("""{"code":0}""")
            }
        }
        tls.useHttps(serverCerts.sslSocketFactory(), false)
        tls.start()
        val net = CoreNet.getInstance()
        val client = net.client
        // The current switch mask and client are kept so the finally block can restore them for
        // other tests.
        val mask = BitSetSwitch.UniversalBitSwitch.getSwitchMask()
        try {
            net.client = client.newBuilder().sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager).build()
            net.baseUrl = tls.url("/").toString()
            // Sets the NET_METRICS bit on top of the current mask.
            BitSetSwitch.UniversalBitSwitch.updateSwitches((mask or (1 shl SwitchBit.NET_METRICS.ordinal)).toString())
            // No callback is given; only the metrics report that follows the request is examined.
            net.request<Result>("config/clientkv", null, null)
            // poll waits up to 10 s per body and returns null on timeout, which ends
            // generateSequence. first then throws if no metrics report arrived.
            val metrics = json(generateSequence { bodies.poll(10, TimeUnit.SECONDS) }
                .first { it.contains("net_metrics") })["param"].asJsonObject
            assertEquals("config/clientkv", metrics["path"].asString)
            // The negotiated TLS version must be TLS_1_2 or TLS_1_3.
            assertTrue(metrics["tls_ver"].asString, metrics["tls_ver"].asString.matches(Regex("TLS_1_[23]")))
            assertTrue(metrics["cipher_suite"].asString.startsWith("TLS_"))
        } finally {
            BitSetSwitch.UniversalBitSwitch.updateSwitches(mask.toString())
            net.client = client
            tls.shutdown()
        }
    }

    companion object {
        /**
         * Polls the recorded requests every 20 ms for up to 10 s and returns the first body at the
         * path that contains the text. If none arrives, it throws AssertionError so the calling
         * test fails.
         */
        fun awaitBody(server: StubServer, path: String, text: String): String {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                server.requests().firstOrNull { it.path == path && it.body.contains(text) }?.let { return it.body }
                Thread.sleep(20)
            }
            throw AssertionError("no $path request with $text")
        }
    }
}
