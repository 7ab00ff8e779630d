/*
 * Request body of an APM report: a scene number plus two maps of values.
 */
package com.alletia.meemo.utils.report

/** Body of "/qapm/report/send". */
class APMReq {
    var scene: Int = 0
    var param: MutableMap<String, Any?> = HashMap()
    var common: HashMap<String, Any?> = HashMap()
}
