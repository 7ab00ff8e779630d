/*
 * Each level maps onto the TLog call of the same severity, and exception passes the throwable as
 * TLog's third argument.
 */
package logging

import com.alletia.common.log.TLog

/** Hands on to TLog. */
object Logger {
    fun debug(tag: String, msg: String) = TLog.d(tag, msg)
    fun info(tag: String, msg: String) = TLog.i(tag, msg)
    fun warn(tag: String, msg: String) = TLog.w(tag, msg)
    fun error(tag: String, msg: String) = TLog.e(tag, msg)
    fun exception(tag: String, msg: String, t: Throwable) = TLog.e(tag, msg, t)
}
