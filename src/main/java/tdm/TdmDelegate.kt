package tdm

import android.content.Context

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.report.ReportManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Takes the Dart side's TDM events: each goes to the app's ReportManager under its "eventName" as
 * the report type, with "params" as its values. In debug each event is also logged.
 */
class TdmDelegate(context: Context, verbose: Boolean) {
    @Volatile
    private var debug = verbose

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun reportEvent(call: MethodCall, result: MethodChannel.Result) {
        val eventName = call.argument<String>("eventName")
        if (eventName.isNullOrEmpty()) {
            result.error("ArgumentInvalid", "eventName is empty", null)
            return
        }
        val params = HashMap<String, String>()
        call.argument<Map<*, *>>("params")?.forEach { (k, v) -> params[k.toString()] = v?.toString() ?: "" }
        if (debug) {
            TLog.d(TAG, "reportEvent $eventName $params")
        }
        ReportManager.reportEvent(eventName, params)
        result.success(true)
    }

    companion object {
        private const val TAG = "TdmDelegate"
    }
}
