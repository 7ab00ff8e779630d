package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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

// The widget core tests' setting: the stand-in server over a temp data folder, a user, installed widgets.

val ctx get() = RuntimeEnvironment.getApplication()
private var nextId = 100

fun startServer(files: Map<String, Any>): StubServer {
    val dir = Files.createTempDirectory("stub").toFile()
    for ((path, data) in files) File(dir, path).apply { parentFile!!.mkdirs() }.writeBytes(data as? ByteArray ?: "$data".toByteArray())
    return StubServer.start(0, dir).also { CoreNet.getInstance().baseUrl = it.baseUrl() }
}

fun login() {
    val sns = "meemo://auth?openId=o42&uid=42&ticket=t&env=0"
    MMKVUtil.encodeString("sns_info", sns)
    UserMgr.getInstance().init(sns)
}

fun install(provider: Class<*>): Int {
    val info = AppWidgetProviderInfo().apply { this.provider = ComponentName(ctx, provider) }
    shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(nextId, info)
    return nextId++
}

/** Runs the main looper (posts and delayed posts) until cond holds. */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** A blocking call on another thread while the main looper runs. */
fun offMain(block: () -> Unit) = thread { block() }.let { t -> waitUntil { !t.isAlive } }

/**
 * Robolectric hands an explicit broadcast also to every receiver whose filter matches its action, so each widget
 * provider would draw the others' updates; re-registered under a filter nothing matches, a provider gets only the
 * broadcasts that name it, as on a device.
 */
fun deliverToNamedProviderOnly() = shadowOf(ctx).registeredReceivers.map { it.broadcastReceiver }
    .filterIsInstance<AppWidgetProvider>().forEach {
        ctx.unregisterReceiver(it)
        ctx.registerReceiver(it, IntentFilter("none"), Context.RECEIVER_NOT_EXPORTED)
    }

fun StubServer.count(path: String) = requests().count { it.path == path }

fun updates(provider: Class<*>): List<Intent> = shadowOf(ctx).broadcastIntents.filter {
    it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component == ComponentName(ctx, provider)
}
