/*
 * Reads UserMgr afresh on every call, so values follow its latest init; getInstance returns this
 * object.
 */
package com.alletia.meemo.utils

/** UserMgr under the names QAPMReport reads. */
object GlobalConfig {
    fun getInstance(): GlobalConfig = this
    fun getRegion(): String = UserMgr.getInstance().region
    fun getLang(): String = UserMgr.getInstance().lang
    fun getSdkVersion(): String = UserMgr.getInstance().appVersion
    fun getOpenId(): String = UserMgr.getInstance().openid
    fun getEnv(): Int = UserMgr.getInstance().env
}
