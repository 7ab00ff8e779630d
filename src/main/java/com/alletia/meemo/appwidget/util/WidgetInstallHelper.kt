/*
 * Keeps one JSON record of the latest widget install request under the "install_source" MMKV key,
 * plus per-widget install time and version keys, and sends install requests either to the
 * installing dialog or to the system pin request. saveInstallSource writes the record, and
 * updateInstallSourceWidgetType rewrites its type or timestamp. getQuickInstallReqInfo reads the
 * record back to decide whether a widget being added matches a recent request. markWidgetEnabled,
 * recordInstallVersion and getWidgetInstallVersion fill the per-widget keys, and
 * clearInstallRecord removes them. reportInstallFlow adds the stored scene to each install-flow
 * event.
 */
package com.alletia.meemo.appwidget.util

import android.content.Context
import android.os.Build
import android.text.TextUtils

import androidx.annotation.Keep

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import com.alletia.meemo.utils.AppInfoUtils

import kotlin.math.abs

object WidgetInstallHelper {

    @Keep
    class WidgetInstallReqInfo {
        /**
         * Epoch milliseconds of the request; stays 0 until saveInstallSource sets it.
         */
        var reqInstallTs: Long = 0L
        /**
         * Holds a WidgetType ordinal, so stored records depend on the enum's declaration order.
         */
        var widgetType: Int = 0
        var scene: String = ""
    }

    /**
     * Save the widget type, request time and scene of an install request.
     *
     * @param widgetType WidgetType being requested
     * @param scene      source scene identifier
     */
    fun saveInstallSource(widgetType: WidgetCommonType.WidgetType, scene: String?) {
        // Overwrites any earlier record, so only the latest request is kept; a failure is logged
        // and nothing is stored.
        try {
            val reqInfo = WidgetInstallReqInfo().apply {
                this.widgetType = widgetType.ordinal
                this.reqInstallTs = System.currentTimeMillis()
                this.scene = scene ?: ""
            }
            val json = Gson().toJson(reqInfo)
            MMKVUtil.encodeString("install_source", json)
            TLog.d(TAG, "recordInstallSourceInfo: $json")
        } catch (e: Exception) {
            TLog.e(TAG, "writeInstallSourceInfo e:$e")
        }
    }

    /**
     * Return the scene stored by [saveInstallSource]. Returns an empty string
     * when nothing was recorded or when JSON parsing fails.
     */
    private fun getInstallSourceScene(): String {
        return try {
            val json = MMKVUtil.decodeString("install_source", "")
            if (json.isEmpty()) return ""
            Gson().fromJson(
                json, WidgetInstallReqInfo::class.java
            )?.scene ?: ""
        } catch (e: Throwable) {
            TLog.e(TAG, "getInstallSourceScene e:$e")
            ""
        }
    }

    /**
     * Record the widget install time and app version if not already stored.
     */
    fun markWidgetEnabled(widgetInternalType: WidgetInternalType): Boolean {
        val installTs = AppWidgetHelper.getWidgetInstallTime(widgetInternalType)
        // A stored time of 0 counts as a first install.
        val firstInstall = (installTs == 0L)
        val curAppVer = AppInfoUtils.getAppVersion()

        // A first install stores the time and the plain version; otherwise only a missing version
        // is filled in, with a dash prefix.
        if (firstInstall) {
            MMKVUtil.encodeLong(
                AppWidgetHelper.getWidgetInstallTimeKey(widgetInternalType), System.currentTimeMillis()
            )
            MMKVUtil.encodeString(
                AppWidgetHelper.getWidgetInstallVersionKey(widgetInternalType), curAppVer
            )
        } else {
            recordInstallVersion(widgetInternalType)
        }
        // On a first install installTs is 0, so installDelta equals the current epoch time.
        TLog.i(TAG, "onEnabled $widgetInternalType installDelta:${System.currentTimeMillis() - installTs}")
        return firstInstall
    }

    /**
     * Writes "-" plus the current version only when no version is stored; for example, 3.2.0
     * becomes "-3.2.0", unlike the plain version that markWidgetEnabled writes on a first install.
     */
    fun recordInstallVersion(widgetInternalType: WidgetInternalType) {
        val curAppVer = AppInfoUtils.getAppVersion()
        val key = AppWidgetHelper.getWidgetInstallVersionKey(widgetInternalType)
        val storedVer = MMKVUtil.decodeString(key)
        if (TextUtils.isEmpty(storedVer)) {
            MMKVUtil.encodeString(key, "-$curAppVer")
        }
        TLog.d(TAG, "widget Install version already recorded key:$key curAppVersion:$curAppVer")
    }

    /**
     * Installs a widget, either through the installing dialog or through the system pin request.
     */
    fun installWidget(
        context: Context, clazz: Class<*>, type: Int
    ) {
        val detectInstallFailure = WidgetInstallingActivity.isDetectInstallFailureEnabled()
        val curOSVersion = Build.VERSION.SDK_INT
        TLog.d(TAG, "isDetectWidgetFailed:$detectInstallFailure SDK_INT:$curOSVersion")
        // With no remote value the minimum is 27, so an API 26 device always takes the pin path.
        val minSupportOSVersion = PBConfigMgr.getInstance().optInt("min_support_version", 27)
        val validOSVersionForInstallCallback = curOSVersion >= minSupportOSVersion

        // AppWidgetHelper, the dialog and the reports all take the Dart-side type, not the raw type.
        val flutterType = AppWidgetHelper.getDartAppType(type)
        // The dialog is used only when failure detection is enabled and the OS meets the
        // configured minimum.
        if (!detectInstallFailure || !validOSVersionForInstallCallback) {
            // Fall back to the system pin request.
            reportInstallFlow("install_via_pin", flutterType, "detect=$detectInstallFailure,supportVer=$validOSVersionForInstallCallback")
            AppWidgetHelper.pinAppWidget(context, clazz, flutterType)
            return
        }
        reportInstallFlow("install_via_dialog", flutterType)
        WidgetInstallingActivity.launchLoadingDialog(context,
            flutterType)
    }

    /**
     * Update the recorded install source to [widgetType], optionally refreshing its request time.
     */
    fun updateInstallSourceWidgetType(widgetType: WidgetType, refreshTs: Boolean) {
        // Does nothing when no record exists, when parsing yields null, or when the type is
        // unchanged and refreshTs is false.
        try {
            val json = MMKVUtil.decodeString("install_source", "")
            if (json.isEmpty()) {
                TLog.d(TAG, "no install source recorded, skip update to $widgetType")
                return
            }
            val reqInfo = Gson().fromJson(json, WidgetInstallReqInfo::class.java)
                ?: return
            val typeChanged = reqInfo.widgetType != widgetType.ordinal
            if (!typeChanged && !refreshTs) return
            TLog.i(TAG, "install type switched: ${reqInfo.widgetType} -> ${widgetType.ordinal}, refreshTs:$refreshTs")
            if (typeChanged) {
                reqInfo.widgetType = widgetType.ordinal
            }

            // A new timestamp restarts the quick-install window that getQuickInstallReqInfo
            // checks.
            if (refreshTs) {
                reqInfo.reqInstallTs = System.currentTimeMillis()
            }
            MMKVUtil.encodeString("install_source", Gson().toJson(reqInfo))
        } catch (e: Throwable) {
            TLog.e(TAG, "updateInstallSourceWidgetType e:$e")
        }
    }

    /**
     * Get real installed version
     */
    fun getWidgetInstallVersion(widgetInternalType: WidgetInternalType): String? {
        // When the key is absent, recordInstallVersion writes the dash-prefixed current version
        // first. The result is therefore either the version saved at first install or that
        // prefixed value.
        val key = AppWidgetHelper.getWidgetInstallVersionKey(widgetInternalType)
        if (!MMKVUtil.hasKey(key)) {
            recordInstallVersion(widgetInternalType)
        }
        return MMKVUtil.decodeString(key)
    }

    /**
     * Returns the recorded install request if it matches [widgetType] and was made
     * within the quick install interval, otherwise null.
     */
    fun getQuickInstallReqInfo(widgetType: WidgetType): WidgetInstallReqInfo? {
        try {
            val json = MMKVUtil.decodeString("install_source", "")
            if (json.isEmpty()) {
                return null
            }
            val reqInfo = Gson().fromJson(json, WidgetInstallReqInfo::class.java)
            // Interval in milliseconds, 20000 when the remote config has no value.
            val quickInstallTime = PBConfigMgr.getInstance().optInt("quick_install_interval", 20 * 1000) // ms
            // abs accepts a stored time on either side of now. A request at t matches a widget
            // added at t+15s (15000 < 20000) but not one added at t+25s.
            val deltaTime = System.currentTimeMillis() - reqInfo.reqInstallTs
            val canQuickInstall: Boolean
            // When combining is enabled, a stored TYPE_BATTLE_RECORD request matches any requested
            // widgetType.
            if (AppWidgetHelper.enableInstallCombineReq()) {
                canQuickInstall =
                    (reqInfo.widgetType == widgetType.ordinal || reqInfo.widgetType == WidgetType.TYPE_BATTLE_RECORD.ordinal) && abs(
                        deltaTime
                    ) < quickInstallTime
            } else {
                canQuickInstall = reqInfo.widgetType == widgetType.ordinal && abs(
                    deltaTime
                ) < quickInstallTime
            }

            if (canQuickInstall) {
                TLog.d(TAG, "quick install, type: ${reqInfo.widgetType} scene: ${reqInfo.scene}")
                return reqInfo
            } else {
                TLog.i(
                    TAG,
                    "param widgetType: $widgetType, store widgetType:${reqInfo.widgetType} time diff: $deltaTime quickInstallInterval:$quickInstallTime"
                )
            }
        } catch (e: Exception) {
            TLog.e(TAG, "isQuickInstall e:$e")
        }
        return null
    }

    /**
     * Reports a step of the widget install flow together with the recorded install scene.
     */
    fun reportInstallFlow(node: String, type: Int, extra: String = "") {
        try {
            // The scene is read again on each call from the latest saved record and is empty when
            // none exists.
            val scene = getInstallSourceScene()
            val params = mapOf(
                "name" to "widget_install_flow",
                "code" to node,
                "type" to type.toString(),
                "scence" to scene,
                "extra" to extra
            )
            ReportUtil.reportEvent("ei", params)
            TLog.i(TAG, "installFlow node:$node type:$type scene:$scene extra:$extra")
        } catch (e: Throwable) {
            TLog.e(TAG, "reportInstallFlow e:$e")
        }
    }

    private const val TAG = "WidgetInstallHelper"

    /**
     * Removes only the time and version keys; the "install_source" record is left as it is.
     */
    fun clearInstallRecord(widgetInternalType: WidgetInternalType) {
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallTimeKey(widgetInternalType))
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallVersionKey(widgetInternalType))
    }
}
