package com.alletia.meemo.utils.net

/** Answer of a CoreNet request: code 0 is success; otherwise msg tells why and data is null. */
interface INetCallback<T> {
    fun onResult(code: Int, msg: String, data: T?)
}
