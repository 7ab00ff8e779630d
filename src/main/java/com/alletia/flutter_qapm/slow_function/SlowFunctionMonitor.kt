/*
 * Holds a single slow-function listener; each setListener call replaces it, null clearing it.
 */
package com.alletia.flutter_qapm.slow_function

import slowfunction.SlowFunctionListener

object SlowFunctionMonitor {
    @Volatile
    private var listener: SlowFunctionListener? = null

    fun setListener(listener: SlowFunctionListener?) {
        this.listener = listener
    }
}
