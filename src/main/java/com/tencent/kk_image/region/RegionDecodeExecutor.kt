/*
 * Runs decode tasks one at a time, in submission order, on a single daemon thread.
 */
package com.tencent.kk_image.region

import java.util.concurrent.Executors

object RegionDecodeExecutor {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "kk_image_decode").apply { isDaemon = true }
    }

    fun submit(task: BaseDecodeTask) {
        executor.execute(task)
    }
}
