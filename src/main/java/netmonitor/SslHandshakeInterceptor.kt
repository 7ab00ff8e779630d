/*
 * Copies the TLS version and cipher suite of a finished call's handshake into the request's
 * NetEventModel tag.
 */
package netmonitor

import com.alletia.meemo.utils.net.NetEventModel
import okhttp3.Interceptor
import okhttp3.Response

class SslHandshakeInterceptor : Interceptor {

    private val TAG = "SSLHandShake"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val model: NetEventModel? = request.tag(NetEventModel::class.java)
        val response = chain.proceed(request)
        // The handshake is read after proceed returns, and it is null for plain HTTP, so nothing
        // is recorded then.
        val handshake = response.handshake
        if (handshake != null && model != null) {
            model.tlsVer = handshake.tlsVersion.toString()
            model.cipherSuite = handshake.cipherSuite.toString()
        }
        return response
    }

}
