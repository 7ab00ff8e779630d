/*
 * Forwards a tag and throwable to CrashReporter as its scene and exception.
 */
package report

import crashreport.CrashReporter

object ErrorLog {
    fun report(tag: String, t: Throwable) = CrashReporter.reportException(tag, t)
}
