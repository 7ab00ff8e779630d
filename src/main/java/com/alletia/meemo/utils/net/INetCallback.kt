package com.alletia.meemo.utils.net

/**
 * Answer of a CoreNet request. code 0 is success; otherwise msg tells why. data is the reply parsed
 * into T (null when there is none).
 */
interface INetCallback<T> {
    fun onResult(code: Int, msg: String, data: T?)

    /**
     * onResult with the reply body as the server sent it (null without one); CoreNet calls this.
     */
    fun onResult(code: Int, msg: String, data: T?, body: String?) = onResult(code, msg, data)
}
