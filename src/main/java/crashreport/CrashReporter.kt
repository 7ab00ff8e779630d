package crashreport

import com.alletia.common.log.TLog

/** Reports caught exceptions; ErrorLog and ExceptionReporter hand on to it. */
object CrashReporter {
    fun reportException(scene: String, t: Throwable) {
        TLog.e("CrashReporter", "caught exception, scene:$scene", t)
    }
}
