/*
 * Forwards straight to CrashReporter.reportException with the same arguments.
 */
package report

import crashreport.CrashReporter

object ExceptionReporter {
    fun reportException(scene: String, t: Throwable) = CrashReporter.reportException(scene, t)
}
