package com.alletia.meemo.utils.net

/**
 * Metrics of one request, attached as its tag when NET_METRICS is on. Durations are in ms, -1 when
 * the phase did not happen (e.g. no DNS or TLS on a reused connection).
 */
class NetEventModel(val path: String) {
    var seqId: Long = -1
    var dnsMs: Long = -1
    var connectMs: Long = -1
    var tlsMs: Long = -1
    var ttfbMs: Long = -1
    var totalMs: Long = -1
    var protocol: String? = null
    var tlsVer: String? = null
    var cipherSuite: String? = null
    var error: String? = null

    fun toMap(): Map<String, String?> = mapOf(
        "name" to "net_metrics",
        "path" to path,
        "seq_id" to seqId.toString(),
        "dns" to dnsMs.toString(),
        "connect" to connectMs.toString(),
        "tls" to tlsMs.toString(),
        "ttfb" to ttfbMs.toString(),
        "total" to totalMs.toString(),
        "protocol" to protocol,
        "tls_ver" to tlsVer,
        "cipher_suite" to cipherSuite,
        "error" to error
    )

    override fun toString(): String = "NetEventModel${toMap()}"
}
