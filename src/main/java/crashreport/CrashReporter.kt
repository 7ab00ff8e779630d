package crashreport

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.report.ReportManager

/** Reports caught exceptions; ErrorLog and ExceptionReporter hand on to it. */
object CrashReporter {
    fun reportException(scene: String, t: Throwable) {
        TLog.e("CrashReporter", "caught exception, scene:$scene", t)
        ReportManager.reportEvent(
            "ei", mapOf(
                "name" to "caught_exception",
                "scene" to scene,
                "desc" to t.toString()
            )
        )
    }
}
