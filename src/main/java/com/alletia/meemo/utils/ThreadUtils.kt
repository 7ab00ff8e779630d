package com.alletia.meemo.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background work. The pool grows as needed, so a task that waits on tasks it queued never
 * starves them.
 */
object ThreadUtils {

    private val count = AtomicInteger()

    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "meemo-worker-${count.incrementAndGet()}").apply { isDaemon = true }
    }

    fun execute(task: Runnable) = pool.execute(task)
}
