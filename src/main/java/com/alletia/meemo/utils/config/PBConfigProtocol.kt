package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.net.Result

/** Request and reply of "/config/clientkv" (JSON beans). */
class PBConfigProtocol {
    class ClientKVReq

    class ClientKVReply : Result() {
        var kv: Map<String, String>? = null
        var md5: String? = null
    }
}
