/*
 * Checks each plugin on SNSFlutterActivity's engine by calling it from the Dart end and asserting
 * on its reply, on files it writes, on log lines, on started services and on requests a stub
 * server receives. Each test gets the page built in the field initializer, so the engine exists
 * before the test body runs. Every test goes through call, which turns a MethodChannel Result into
 * a plain value. flog is checked for file output and flushing on stop, including across a
 * config-change reattach and after engine detach; the others are checked for replies, the HTTP
 * report, lifecycle forwarding, services and native-memory decoding.
 */
package com.alletia.flutter.im

import android.content.Intent
import android.os.Looper
import com.alletia.flutter_flog.FlutterFlogPlugin
import com.alletia.meemo.utils.net.CoreNet
import foreground.ForegroundService
import image.BitmapCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.StubServer
import sun.misc.Unsafe
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

/** Plays the Dart side of the plugins SNSFlutterActivity's engine carries. */
@RunWith(RobolectricTestRunner::class)
class FlutterPluginsTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts with its own created
     * page and engine.
     */
    private val controller = Robolectric.buildActivity(
        SNSFlutterActivity::class.java, Intent().putExtra("init_router", "/sns/home")
    ).create()
    private val dart: BinaryMessenger = controller.get().flutterEngine.dartExecutor.dartSide

    /** Replies come at once, but kk_image decodes on its executor and replies on the main looper. */
    private fun call(channel: String, method: String, args: Any? = null, messenger: BinaryMessenger = dart): Any? {
        // An identity sentinel compared with === keeps "no reply yet" apart from a real
        // success(null).
        var reply: Any? = NO_REPLY
        MethodChannel(messenger, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors collapse to "error" plus the code, so asserts compare one string.
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        // Only decodeImageRegion is polled: the loop sleeps 5 ms and runs the main looper until a
        // reply lands or 5 s pass. Other methods already replied when invokeMethod returned.
        val end = System.currentTimeMillis() + 5000
        while (reply === NO_REPLY && method == "decodeImageRegion" && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    @Test
    fun flogWritesEachLevelToTheLogFileAndFlushesOnActivityStop() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "flog")
        // Level 0 is the lowest level written below, so all six writes from 0 to 5 are kept.
        val init = mapOf("filePath" to dir.path, "fileName" to "dart", "pubKey" to "", "level" to 0, "debug" to true)
        assertEquals("", call(FLOG, "init", init))
        for (level in 0..5) call(FLOG, "write", mapOf("level" to level, "tag" to "dart", "text" to "line$level"))
        assertEquals("", call(FLOG, "flush"))
        // single() fails unless init and flush left exactly one file in the folder.
        val file = dir.listFiles()!!.single()
        // Each entry holds the tag and text joined as "/dart: lineN".
        for (level in 0..5) assertTrue(file.readText().contains("/dart: line$level"))
        assertEquals("", call(FLOG, "setTimeOffset", mapOf("millisecond" to 1000)))
        // getLogFilePath answers success with this text rather than calling notImplemented.
        assertEquals("not implementation", call(FLOG, "getLogFilePath"))

        // A write after the last flush stays off the file until stopping the activity flushes it.
        call(FLOG, "write", mapOf("level" to 2, "tag" to "dart", "text" to "before stop"))
        assertFalse(file.readText().contains("before stop"))
        controller.start().stop()
        assertTrue(file.readText().contains("before stop"))
    }

    @Test
    fun flogInitWorksOnOnePageAfterAnotherPagesEngineDetaches() {
        // The second page is created before the first is destroyed, so init on the second engine's
        // messenger must still work after the first engine detaches.
        val second = Robolectric.buildActivity(SNSFlutterActivity::class.java).create()
        controller.destroy()
        val init = mapOf("filePath" to "", "fileName" to "", "pubKey" to "", "level" to 2, "debug" to false)
        assertEquals("", call(FLOG, "init", init, second.get().flutterEngine.dartExecutor.dartSide))
    }

    @Test
    fun flogFlushesOnceAStopThroughAConfigChangeReattachAndNotAfterEngineDetach() {
        // As the engine drives a plugin when its activity is recreated for a configuration change.
        val plugin = FlutterFlogPlugin()
        // A standalone executor and binding stand for the engine, so the test drives the attach,
        // detach and reattach calls in the engine's order.
        val executor = DartExecutor()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), executor)
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity { controller.get() }
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges { controller.get() }
        val init = mapOf("filePath" to "", "fileName" to "", "pubKey" to "", "level" to 0, "debug" to true)
        assertEquals("", call(FLOG, "init", init, executor.dartSide))
        // Each flush logs a line beginning "sync takes" under the plugin's tag, so counting those
        // lines counts flushes.
        fun flushes() = ShadowLog.getLogsForTag("FlutterFlogPlugin").count { it.msg.startsWith("sync takes") }
        controller.start().stop()
        // One stop gives exactly one flush, so the reattach did not leave a second stop hook
        // behind.
        assertEquals(1, flushes())
        plugin.onDetachedFromEngine(binding)
        controller.start().stop()
        // After engine detach, a further stop adds no flush.
        assertEquals(1, flushes())
    }

    @Test
    fun tdmReportEventReachesTheReportEndpoint() {
        val server = StubServer.start(0)
        try {
            CoreNet.getInstance().baseUrl = server.baseUrl()
            // tdm answers true for both setLogDebug and reportEvent.
            assertEquals(true, call(TDM, "setLogDebug", mapOf("debug" to true)))
            val event = mapOf("eventName" to "ei", "params" to mapOf("name" to "club_open", "count" to 2))
            assertEquals(true, call(TDM, "reportEvent", event))
            // Blocks up to 10 s for a request to report/event; !! fails the test if none came.
            val body = server.await("report/event", 10_000)!!.body
            // eventName appears in the body as "type", beside the params; the body is the failure
            // message.
            assertTrue(body, body.contains("\"type\":\"ei\"") && body.contains("\"name\":\"club_open\""))
            // With debug logging on, the delegate logs the event name under TdmDelegate.
            assertTrue(ShadowLog.getLogsForTag("TdmDelegate").any { it.msg.contains("club_open") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun qapmAnswersDeviceQueriesAndForwardsPageLifecycle() {
        val events = ArrayList<Any?>()
        // Collects the arguments of every qapm_lifecycle call native code sends to Dart, and
        // replies success to all calls.
        MethodChannel(dart, "flutter_qapm").setMethodCallHandler { call, result ->
            if (call.method == "qapm_lifecycle") events.add(call.arguments)
            result.success(null)
        }
        assertEquals(false, call("flutter_qapm", "isJailBroken"))
        assertEquals(true, call("flutter_qapm", "isRealDevice"))
        assertTrue(call("flutter_qapm", "isVpnActive") is Boolean)
        assertTrue((call("flutter_qapm", "syncEngineMonitor") as Map<*, *>)["javaHeapMax"] as Long > 0)
        val buildId = call("flutter_qapm", "getBuildId") as String
        // Throws unless the build id parses as a UUID; the next call must return the same id.
        UUID.fromString(buildId)
        assertEquals(buildId, call("flutter_qapm", "getBuildId"))
        for (m in listOf("syncTimeStamp", "startSlowFunctionMonitor", "stopSlowFunctionMonitor")) {
            assertEquals(null, call("flutter_qapm", m, mapOf("timestamp" to 1L, "interval" to 100, "threshold" to 16)))
        }
        assertEquals(true, call("flutter_qapm", "isAppForeground"))
        // An unknown method reaches notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("flutter_qapm", "noSuchMethod"))

        controller.start()
        // The lifecycle call to Dart is posted to the main looper, so it is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        // The forwarded route is the init_router extra the page was built with.
        assertEquals(mapOf("state" to "onStart", "route" to "/sns/home"), events.last())
    }

    @Test
    fun foregroundServiceStartsWithItsNotificationAndStops() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // startService replies null; the shadow application records the started intent, which the
        // next line takes.
        assertEquals(null, call("foreground_service", "startService", null))
        val started = app.nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        // Builds the service from that intent and runs onCreate, then onStartCommand with flags 0
        // and startId 1, which posts the foreground notification.
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(null, call("foreground_service", "stopService", null))
        assertEquals(ForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun kkImageDecodesARegionCachesAndReleasesIt() {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
        // Each pixel is opaque, with red x*60, green y*60 and blue 7; pixel (3,2), for example, is
        // red 180, green 120, blue 7.
        for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, (0xFF shl 24) or (x * 60 shl 16) or (y * 60 shl 8) or 7)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val address = unsafe.allocateMemory(png.size.toLong())
        png.forEachIndexed { i, b -> unsafe.putByte(address + i, b) }
        // region 4x2 at (0, 1), scaled to width 2
        val args = mapOf("address" to address, "length" to png.size, "left" to 0, "top" to 1, "right" to 4, "bottom" to 3,
            "cacheWidth" to 2, "downSampleThreshold" to 1.0)

        val reply = call("kk_image", "decodeImageRegion", args) as Map<*, *>
        assertEquals(listOf(2, 1, "rgba8888"), listOf(reply["width"], reply["height"], reply["format"]))
        // The cached bitmap's right pixel, an ARGB int, is compared against the bytes of the
        // native pixel buffer.
        val bottom = BitmapCache.bitmaps[reply["id"]]!!.getPixel(1, 0)
        val pixels = reply["pixels"] as Long
        // Bytes 4 to 7 hold the second pixel, at four bytes each, in R, G, B, A order, so each
        // channel is pulled out of the ARGB int to match.
        assertEquals(listOf(bottom shr 16 and 255, bottom shr 8 and 255, bottom and 255, bottom ushr 24),
            (4 until 8).map { unsafe.getByte(pixels + it).toInt() and 255 })
        val id = reply["id"] as Long

        // releaseImage drops the id from BitmapCache; the native PNG buffer is freed separately,
        // after the last call.
        call("kk_image", "releaseImage", mapOf("id" to id))
        assertFalse(BitmapCache.bitmaps.containsKey(id))
        // A request with only an address and no length or region replies with an empty string.
        assertEquals("", call("kk_image", "decodeImageRegion", mapOf("address" to address)))
        unsafe.freeMemory(address)
    }

    companion object {
        /**
         * A fresh Object, equal by identity to nothing a plugin can return.
         */
        private val NO_REPLY = Any()
        private const val NOT_IMPLEMENTED = "notImplemented"
        private const val FLOG = "meemo_flutter_flog"
        private const val TDM = "com.alletia.meemo/tdm_plugin"
        /**
         * Reads the private static theUnsafe field by reflection once, shared by all tests for
         * allocating and reading native memory.
         */
        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
            it.isAccessible = true
            it.get(null) as Unsafe
        }
    }
}
