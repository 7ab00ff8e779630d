/*
 * Drives SNSFlutterActivity's engine from the Dart end and prints every call with its reply; it is
 * a runnable walk-through, and nothing is asserted. A stub server is started and made CoreNet's
 * base URL before the page is created. A local call helper then sends each method over a
 * MethodChannel on the engine's dartSide messenger and returns whatever the Result recorded. The
 * calls visit flog, qapm, tdm, foreground_service and kk_image in turn. The image call reads a PNG
 * copied into native memory, and that memory is freed only after releaseImage.
 */
package com.alletia.flutter.im

import android.content.Intent
import android.os.Looper
import com.alletia.meemo.utils.net.CoreNet
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import sun.misc.Unsafe
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * README example (not part of the test suite): plays the Dart side of the plugins on
 * SNSFlutterActivity's engine and prints each reply. mvn -B -q test -Dtest=DartSideExample
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        // Port 0 lets the system choose a free port; baseUrl() gives the address it ended on.
        val server = StubServer.start(0)
        CoreNet.getInstance().baseUrl = server.baseUrl()
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java, Intent().putExtra("init_router", "/sns/home")).create()
        // Calls made on this messenger reach the plugins' native handlers, and handlers set on it
        // receive what native code sends toward Dart.
        val dart = page.get().flutterEngine.dartExecutor.dartSide
        // Answers native-to-Dart qapm calls with success(null), so native callers get a reply, and
        // prints each one.
        MethodChannel(dart, "flutter_qapm").setMethodCallHandler { call, result ->
            println("native -> dart  flutter_qapm.${call.method} ${call.arguments}")
            result.success(null)
        }
        fun call(channel: String, method: String, args: Any? = null): Any? {
            // Stays as this text when the plugin never calls back, so a missing reply shows up in
            // the printout.
            var reply: Any? = "(no reply)"
            MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = "error $code: $message" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            // Only decodeImageRegion replies later, on the main looper. For it, the loop sleeps 10
            // ms and runs the looper up to 100 times, about one second, until a reply lands; for
            // every other method no iteration does anything.
            for (i in 0 until 100) if (method == "decodeImageRegion" && reply == "(no reply)") {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("dart -> native  $channel.$method $args => $reply")
            return reply
        }

        val flog = "meemo_flutter_flog"
        call(flog, "init", mapOf("filePath" to "", "fileName" to "dart", "pubKey" to "", "level" to 1, "debug" to true))
        call(flog, "write", mapOf("level" to 2, "tag" to "dart", "text" to "hello"))
        call(flog, "flush")
        call(flog, "setTimeOffset", mapOf("millisecond" to 1000))
        call(flog, "getLogFilePath")
        for (m in listOf("getPlatformVersion", "isJailBroken", "isRealDevice", "isVpnActive", "syncEngineMonitor",
                "getBuildId", "isAppForeground", "syncTimeStamp", "startSlowFunctionMonitor", "stopSlowFunctionMonitor")) {
            call("flutter_qapm", m, mapOf("timestamp" to 1L, "interval" to 100, "threshold" to 16))
        }
        val tdm = "com.alletia.meemo/tdm_plugin"
        call(tdm, "setLogDebug", mapOf("debug" to true))
        call(tdm, "reportEvent", mapOf("eventName" to "ei", "params" to mapOf("name" to "club_open")))
        // Waits up to 5000 ms for the report request; if none arrives, the safe call prints null
        // instead of failing.
        println("server got: ${server.await("report/event", 5000)?.body}")
        for (m in listOf("getPlatformVersion", "startService", "stopService")) call("foreground_service", m)

        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // Reads the private static theUnsafe field by reflection to get an Unsafe instance for raw
        // memory access.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let { it.isAccessible = true; it.get(null) as Unsafe }
        // The PNG bytes are copied byte by byte into freshly allocated native memory, because
        // kk_image takes an address and a length, not an array.
        val address = unsafe.allocateMemory(png.size.toLong())
        png.forEachIndexed { i, b -> unsafe.putByte(address + i, b) }
        call("kk_image", "getPlatformVersion")
        call("kk_image", "getMaxMemory")
        // Asks for the top half, (0,0) to (8,4), of the 8x8 image at cacheWidth 4; releaseImage
        // takes the id from the reply map.
        val image = call("kk_image", "decodeImageRegion", mapOf("address" to address, "length" to png.size,
            "left" to 0, "top" to 0, "right" to 8, "bottom" to 4, "cacheWidth" to 4)) as Map<*, *>
        call("kk_image", "releaseImage", mapOf("id" to image["id"]))
        unsafe.freeMemory(address)

        // Runs the page through its whole lifecycle so plugins see each transition; idling
        // afterward delivers anything they posted.
        page.start().resume().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}
