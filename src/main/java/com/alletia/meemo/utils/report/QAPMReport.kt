/*
 * Sends report requests to "/qapm/report/send" through CoreNet. report builds an APMReq from a
 * scene, business params with "from" renamed to "s_from", and a common map merged with config and
 * device values from buildCommonParams. reportToServer then sends it and tells an optional
 * callback whether the reply code was 0.
 */
package com.alletia.meemo.utils.report

import android.os.Build
import com.alletia.meemo.utils.GlobalConfig
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import logging.Logger

object QAPMReport {

    // 通用参数
    private val commonParams: MutableMap<String, Any> = mutableMapOf()

    /**
     * 上报接口的异步回调接口
     * 开发者可实现该回调进行异常处理
     */
    interface ReportResultCallback{
        fun onResult(success: Boolean, msg: String)
    }

    /**
     * 调用上报服务来进行上报操作
     */
    private fun reportToServer(req: APMReq, callback: ReportResultCallback?) {
        // Exceptions thrown by the caller's callback are caught here so they stay out of the
        // network callback; success means code == 0.
        CoreNet.getInstance().request(
            "/qapm/report/send",
            req,
            object : INetCallback<APMReply> {
                override fun onResult(code: Int, msg: String, reply: APMReply?) {
                    Logger.debug("QAPMReport", "code: $code msg: $msg")
                    try {
                        callback?.onResult(code==0, msg)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Builds a new map on each call from GlobalConfig and Build values; a null MODEL or BRAND
     * becomes an empty string.
     */
    fun buildCommonParams(): HashMap<String, Any?> {
        val commonPara = HashMap<String, Any?>()
        commonPara["region"] = GlobalConfig.getInstance().getRegion()
        commonPara["lang"] = GlobalConfig.getInstance().getLang()
        commonPara["sdk_version"] = GlobalConfig.getInstance().getSdkVersion()
        commonPara["openid"] = GlobalConfig.getInstance().getOpenId()
        commonPara["device"] = Build.MODEL ?: ""
        commonPara["manu"] = Build.BRAND ?: ""
        commonPara["os"] = Build.VERSION.SDK_INT.toString()
        return commonPara
    }

    /**
     * A HashMap bizParam is changed in place, while other map types are copied first. The caller's
     * common map is always changed: buildCommonParams values overwrite any same-named keys.
     */
    fun report(
        scene: Int, bizParam: MutableMap<String, Any?>,
        common: HashMap<String, Any?>, callback: ReportResultCallback?
    ) {
        try {
            val req = APMReq()
            req.scene = scene
            var param = bizParam
            // Renaming happens only when "s_from" is absent and "from" is set, so {from: "home"}
            // becomes {s_from: "home"}.
            if (param["s_from"] == null && param["from"] != null) {
                if (param is HashMap<*, *>) {
                    param.put("s_from", param["from"]!!)
                    param.remove("from")
                } else {
                    val paramMap: MutableMap<String, Any?> = HashMap()
                    paramMap.putAll(param)
                    paramMap.put("s_from", param["from"]!!)
                    paramMap.remove("from")
                    param = paramMap
                }
            }
            req.param = param
            common.putAll(buildCommonParams())
            req.common = common
            reportToServer(req, callback)

            // The request is already sent, so a non-String "name" makes the cast throw here, and
            // the catch only logs it.
            if (GlobalConfig.getInstance().getEnv() == 0) {
                Logger.debug("QAPMReport", "eventName: ${req.param["name"] as String?}")
            }
        } catch (e: Throwable) {
            Logger.exception("QAPMReport", "report error", e)
        }
    }
}
