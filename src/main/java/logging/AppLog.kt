package logging

import com.alletia.common.log.TLog

/** Hands on to TLog. */
object AppLog {
    fun debug(tag: String, msg: String) = TLog.d(tag, msg)
    fun info(tag: String, msg: String) = TLog.i(tag, msg)
}
