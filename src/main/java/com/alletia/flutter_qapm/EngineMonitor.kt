package com.alletia.flutter_qapm

import android.os.Debug

/** A snapshot of the process the Flutter engine runs in: heap use, native heap and threads. */
object EngineMonitor {
    fun sync(): Map<String, Long> {
        val runtime = Runtime.getRuntime()
        return mapOf(
            "javaHeapUsed" to runtime.totalMemory() - runtime.freeMemory(),
            "javaHeapMax" to runtime.maxMemory(),
            "nativeHeapAllocated" to Debug.getNativeHeapAllocatedSize(),
            "threadCount" to Thread.activeCount().toLong()
        )
    }
}
