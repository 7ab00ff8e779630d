/*
 * Each report body is built from the caller's values, the current user's fields from UserMgr and
 * the wall-clock time, then posted through CoreNet to EVENT_PATH. The page hooks keep one set of
 * timing fields in this object, shared by every page that calls them, and rely on Android's
 * lifecycle order: onStart opens the window, each onResume/onPause pair adds foreground time,
 * onStop sends the report, and onDestroy clears the restart mark and the total.
 */
package com.alletia.meemo.utils.report

import android.os.SystemClock
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.net.Result

/**
 * Sends events to the backend: "ei" (event) and "pi" (page) reports, each with the user's common
 * fields. The page hooks measure how long a page is visible and in the foreground, reported as a
 * "pi" event when it stops.
 */
object ReportManager {
    private const val TAG = "ReportManager"
    /**
     * NetEventListener compares call paths against this so that a report's own request is not
     * reported again.
     */
    const val EVENT_PATH = "/report/event"

    /** Body of EVENT_PATH. */
    class EventReq(
        val type: String,
        val param: Map<String, Any?>,
        val common: Map<String, Any?>,
        val time: Long
    )

    /**
     * Zero means no window is open, so onStop sends nothing.
     */
    private var startedAt = 0L
    private var resumedAt = 0L
    private var activeMs = 0L
    private var restarted = false

    fun reportEvent(
        type: String,
        params: Map<String, Any?>,
        callbackOnMainThread: Boolean = false,
        callback: INetCallback<Result>? = null
    ) {
        TLog.d(TAG, "report $type $params")
        // Copying params into a new HashMap keeps later changes by the caller out of the queued
        // body.
        val req = EventReq(type, HashMap(params), commonParams(), System.currentTimeMillis())
        CoreNet.getInstance().request(EVENT_PATH, req, callback, false, callbackOnMainThread)
    }

    private fun commonParams(): Map<String, Any?> {
        val user = UserMgr.getInstance()
        return hashMapOf(
            "openid" to user.openid,
            "uid" to user.uid,
            "region" to user.region,
            "lang" to user.lang,
            "appversion" to user.appVersion,
            "env" to user.env
        )
    }

    fun onStart() {
        startedAt = SystemClock.elapsedRealtime()
        activeMs = 0
    }

    fun onRestart() {
        restarted = true
    }

    fun onResume() {
        resumedAt = SystemClock.elapsedRealtime()
    }

    fun onPause() {
        // Zero marks that no resume is pending, so a pause without a matching resume adds nothing.
        // For example, a resume at 5000 and a pause at 7500 add 2500 ms.
        if (resumedAt > 0) {
            activeMs += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0
        }
    }

    fun onStop() {
        if (startedAt == 0L) return
        reportEvent(
            "pi", mapOf(
                "name" to "page_time",
                "visible_ms" to (SystemClock.elapsedRealtime() - startedAt).toString(),
                "active_ms" to activeMs.toString(),
                "restart" to if (restarted) "1" else "0"
            )
        )
        // Resetting this makes a second onStop without a new onStart send nothing.
        startedAt = 0
    }

    fun onDestroy() {
        restarted = false
        activeMs = 0
    }
}
