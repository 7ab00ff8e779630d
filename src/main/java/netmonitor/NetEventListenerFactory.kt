/*
 * Creates an OkHttp event listener for each call, giving each call a rising sequence number and
 * attaching a NetEventListener only when the request carries a NetEventModel tag.
 */
package netmonitor

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.net.NetEventModel
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.EventListener

class NetEventListenerFactory : EventListener.Factory {
    private val TAG = "EventListenerFactory"
    private val seqCounter = AtomicLong(0)
    
    override fun create(call: Call): EventListener {
        val request = call.request()
        val model: NetEventModel? = request.tag(NetEventModel::class.java)
        val seqId = seqCounter.getAndIncrement()
        TLog.d(TAG, "uri:${request.url.toUri().path} seqId:$seqId")
        return if (model != null) {
            NetEventListener(seqId, model)
        } else {
            // Untagged calls get the no-op listener but still use up a sequence number.
            EventListener.NONE
        }
    }
}
