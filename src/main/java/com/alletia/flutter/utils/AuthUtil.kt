/*
 * Stores the serialized sign-in info under the MMKV key sns_info and builds query strings of auth
 * parameters for widget routes. saveGameInfo reads the old value before overwriting it, so that
 * UserMgr can compare old and new and a change broadcast can be sent. getLegalSnsParam prefers a
 * route carrying an openid, then falls back to getEssentialUserInfo, which prefers live UserMgr
 * fields and then the stored info. getFinalInitialRoute puts the chosen query onto the widget
 * guide path.
 */
package com.alletia.flutter.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UriHelper
import com.alletia.meemo.utils.UserMgr

object AuthUtil {

    const val TAG = "AuthUtil"

    fun saveGameInfo(context: Context, snsInfo: String) {
        try {
            TLog.d(TAG, "saveGameInfo")
            // This read must come before the write below, or the change check would compare the
            // new value with itself.
            val prevSnsInfo = getSnsInfo()
            MMKVUtil.encodeString("sns_info", snsInfo)
            // An empty string is still stored but does not reinitialise UserMgr.
            if (snsInfo.isNotEmpty()) {
                UserMgr.instance.init(snsInfo)
            }
            if (UserMgr.instance.isUserInfoChange(prevSnsInfo, snsInfo)) {
                try {
                    val broadcast = Intent("com.alletia.meemo.auth_changed")
                    // setPackage limits delivery of the broadcast to receivers inside this app.
                    broadcast.setPackage(context.packageName)
                    broadcast.putExtra("from", "auth_change")
                    context.sendBroadcast(broadcast)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "", t)
        }
    }

    fun clearGameInfo() {
        try {
            TLog.e(TAG, "clearGameInfo")
            TLog.printStackTrace(Throwable("clearGameInfo"))
            MMKVUtil.encodeString("sns_info", "")
        } catch (t: Throwable) {
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Returns the empty default when nothing is stored, and null only if the read throws.
     */
    fun getSnsInfo(): String? {
        return try {
            MMKVUtil.decodeString("sns_info", "")
        } catch (t: Throwable) {
            TLog.e(TAG, "", t)
            null
        }
    }

    fun getEssentialUserInfo(): String {
        val user = UserMgr.instance
        // UserMgr fields win whenever openid is set; the stored info is parsed only otherwise, and
        // a parse failure or empty store yields an empty string.
        if (!TextUtils.isEmpty(user.openid)) {
            val userInfo = "openId=${user.openid}&ticket=${user.ticket}&uid=${user.uid}" +
                "&env=${user.env}&accountregion=${user.region}&lang=${user.lang}" +
                "&region=${user.ipRegion}"
            // read but not included in the query
            user.gamePatchVer
            return userInfo
        }
        try {
            val snsInfo = getSnsInfo()
            if (!TextUtils.isEmpty(snsInfo)) {
                return UriHelper.parseUri(snsInfo)?.encodedQuery ?: ""
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "cacheSnsInfo parse", t)
        }
        return ""
    }

    //优先用首页的路由获取授权参数，而不是总是从过授权文件
    fun getLegalSnsParam(initialRoute: String?): String {
        var legalSnsParam = ""
        try {
            // The match ignores case, so a route containing openId also qualifies.
            if (!TextUtils.isEmpty(initialRoute) && initialRoute!!.contains("openid", true)) {
                legalSnsParam = UriHelper.parseUri(initialRoute)?.encodedQuery ?: ""
                TLog.d(
                    TAG,
                    "pin_widget_request initialRoute:${UrlUtil.maskTicketInUrl(initialRoute)}\n query:${UrlUtil.maskTicketInUrl(legalSnsParam)}"
                )
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "initialRoute parse", t)
        }
        if (TextUtils.isEmpty(legalSnsParam)) {
            legalSnsParam = getEssentialUserInfo()
        }
        return legalSnsParam
    }

    /**
     * type is added only when the query lacks one; for example, query openId=a with addType 2 and
     * needPerms true gives /add_widget_guide?&type=2&needPerm=1&openId=a.
     */
    fun getFinalInitialRoute(userInfoQuery: String, addType: Int, needPerms: Boolean): String {
        return "/add_widget_guide?" + (
            if (userInfoQuery.contains("type="))
                ""
            else
                "&type=$addType"
            ) + "&needPerm=" + (if (needPerms) 1 else 0) + "&$userInfoQuery"
    }

}
