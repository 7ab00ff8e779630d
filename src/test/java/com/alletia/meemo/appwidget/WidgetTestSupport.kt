package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread

/** The widget core tests' setting: stand-in server over a temp data folder, a user, installed widgets. */
object WidgetTestSupport {
    val ctx get() = RuntimeEnvironment.getApplication()
    private var nextId = 100

    fun startServer(files: Map<String, Any>): StubServer {
        val dir = Files.createTempDirectory("stub").toFile()
        files.forEach { (path, data) ->
            val f = File(dir, path).apply { parentFile!!.mkdirs() }
            if (data is ByteArray) f.writeBytes(data) else f.writeText(data.toString())
        }
        return StubServer.start(0, dir).also { CoreNet.getInstance().baseUrl = it.baseUrl() }
    }

    fun login() {
        val sns = "meemo://auth?openId=o42&uid=42&ticket=t&env=0"
        MMKVUtil.encodeString("sns_info", sns)
        UserMgr.getInstance().init(sns)
    }

    fun install(provider: Class<*>): Int {
        val id = nextId++
        val info = AppWidgetProviderInfo().apply { this.provider = ComponentName(ctx, provider) }
        shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(id, info)
        return id
    }

    /** Runs the main looper (posts and delayed posts) until cond holds. */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Runs a blocking call on another thread while the main looper keeps running. */
    fun offMain(block: () -> Unit) {
        val t = thread { block() }
        waitUntil { !t.isAlive }
    }

    fun StubServer.count(path: String) = requests().count { it.path == path }

    fun updates(provider: Class<*>): List<Intent> = shadowOf(ctx).broadcastIntents.filter {
        it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component == ComponentName(ctx, provider)
    }
}
