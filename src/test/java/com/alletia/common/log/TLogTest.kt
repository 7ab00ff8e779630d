/*
 * Checks that TLog's file appender filters by level and buffers its output. After setLevel(INFO),
 * the debug line is dropped, while the info and error lines and the exception text reach app_*.log
 * only once appenderFlush(true) runs. tearDown restores VERBOSE so the global level doesn't leak
 * into other tests.
 */
package com.alletia.common.log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TLogTest {

    @After
    fun tearDown() {
        TLog.setLevel(Level.VERBOSE)
    }

    @Test
    fun fileAppenderWritesLinesAtOrAboveTheLevelOnFlush() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.filesDir, "xlog")
        TLog.enableFileAppender(ctx, true, dir.path, "app", 0, 0)
        TLog.setLevel(Level.INFO)

        TLog.d("T", "dropped")
        TLog.i("T", "kept info")
        TLog.e("T", "kept error", IllegalStateException("boom"))
        // single fails if the appender created no matching log file or more than one.
        val file = dir.listFiles()!!.single { it.name.startsWith("app_") && it.name.endsWith(".log") }
        assertEquals("", file.readText())

        TLog.appenderFlush(true)
        val text = file.readText()
        assertTrue(text.contains("I/T: kept info"))
        assertTrue(text.contains("E/T: kept error"))
        assertTrue(text.contains("IllegalStateException: boom"))
        assertTrue(!text.contains("dropped"))
    }
}
