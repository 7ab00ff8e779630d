package com.alletia.flutter.engine

/**
 * Result of AssetsLoader.assembleAssets: at most one of onSuccess/onFailure per load, on the main
 * thread.
 */
interface AssetsLoadListener {
    fun onSuccess(info: AssetsInfo)

    fun onFailure(code: Int, msg: String)

    fun onProgress(current: Int, total: Int)
}
