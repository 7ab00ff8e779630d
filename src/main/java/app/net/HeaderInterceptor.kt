/*
 * Stamps each outgoing request with identity, locale, device and build headers, then passes the
 * rebuilt request down the chain. Values come from the UserMgr singleton, AppInfoUtils,
 * GameInstallInfo, OsInfo, DeviceUtils and android.os.Build. Most free-text values pass through
 * encodeValue first, while ids, numbers, account type and CPU arch go in raw. Because
 * Request.Builder.header() replaces earlier values of the same name, any such header the caller
 * set is overwritten.
 */
package app.net

import android.os.Build
import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.GameInstallInfo
import com.alletia.meemo.utils.OsInfo
import com.alletia.meemo.utils.UserMgr
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val userMgr = UserMgr.getInstance()
        val appInfo = AppInfoUtils

        builder.header("openid", userMgr.getOpenid())
        builder.header("uid", userMgr.getUid())
        builder.header("ticket", appInfo.encodeValue(userMgr.getTicket()))
        builder.header("lang", appInfo.encodeValue(userMgr.getLang()))
        builder.header("region", appInfo.encodeValue(userMgr.getRegion()))
        builder.header("ipregion", appInfo.encodeValue(userMgr.getIpRegion()))
        builder.header("loc", appInfo.encodeValue(userMgr.getLoc()))
        builder.header("partition", appInfo.encodeValue(userMgr.getPartition()))
        builder.header("pkgName", appInfo.encodeValue(appInfo.packageName()))
        builder.header(
            "gameInstallVersion",
            appInfo.encodeValue(GameInstallInfo.installVersion())
        )
        // The suffix depends on marker headers the caller put on the request. subpackageApiFormat
        // wins when both are "true", giving "<version>_" plus cpuArch. Otherwise separateAarSoApi
        // "true" gives "<version>_" plus aarVersion plus "_sep_so". Any other value, including an
        // absent header (null), leaves the plain version.
        var appVersionSuffix = ""
        // The marker headers are only read here and are not removed, so they still travel with the
        // request.
        val subpackageApiFormat = chain.request().header("subpackageApiFormat")
        val separateAarSoApi = chain.request().header("separateAarSoApi")
        if (subpackageApiFormat == "true") {
            appVersionSuffix = "_" + appInfo.cpuArch()
        } else if (separateAarSoApi == "true") {
            appVersionSuffix = "_" + appInfo.aarVersion() + "_sep_so"
        }
        builder.header(
            "appversion",
            UserMgr.getInstance().getAppVersion() + appVersionSuffix
        )
        builder.header("appid", "103")
        builder.header("os", "0")

        // Epoch milliseconds taken when this interceptor runs, not when the request was built.
        builder.header("requesttime", System.currentTimeMillis().toString())
        builder.header("patch_version", appInfo.encodeValue(userMgr.getGamePatchVer()))
        builder.header("account_type", userMgr.getAccountType())
        builder.header("brand", appInfo.encodeValue(Build.BRAND))
        builder.header("model", appInfo.encodeValue(Build.MODEL))
        builder.header("sysLang", appInfo.encodeValue(appInfo.systemLang()))
        builder.header("timeZone", appInfo.encodeValue(appInfo.timeZone()))
        // The offset, SDK level, widget type and CPU arch are sent as plain strings without
        // encodeValue.
        builder.header("tz_offset", appInfo.timeZoneOffset().toString())
        builder.header("os_version", Build.VERSION.SDK_INT.toString())
        builder.header("widget", UserMgr.getInstance().getWidgetType().toString())
        builder.header("game_version_code", appInfo.encodeValue(appInfo.gameVersionCode().toString()))
        builder.header("cpu_arc", appInfo.cpuArch())
        // The standby bucket comes from DeviceUtils using the app context and is sent as its
        // string form.
        builder.header("standby", DeviceUtils.getStandbyBucket(appInfo.context()).toString())
        builder.header(
            "os_info",
            appInfo.encodeValue(OsInfo.osName() + ":" + OsInfo.osVersion())
        )
        return chain.proceed(builder.build())
    }
}
