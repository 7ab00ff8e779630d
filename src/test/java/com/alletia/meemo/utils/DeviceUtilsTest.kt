/*
 * Sets Build's brand, model and manufacturer through ShadowBuild and seeds an empty remote config
 * before each case. It then checks DeviceUtils' device matching: the substring whitelist, the
 * brand:level rule format, and the widget guide and portrait rotation decisions. It also covers
 * whether pinning a widget needs a permission first, and the power and standby state readers.
 * Unless a case seeds keys itself, the default config path is the one that runs.
 */
package com.alletia.meemo.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager
import android.os.Process
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

// Robolectric runs API 35.
@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The manufacturer defaults to the brand, which is what most cases need.
     */
    private fun device(brand: String, model: String, manufacturer: String = brand) {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        ShadowBuild.setManufacturer(manufacturer)
    }

    @Before
    fun setUp() {
        // Clears config keys seeded by an earlier test so every case starts from defaults.
        seedPbConfig(emptyMap())
    }

    @Test
    fun whitelistIsASubstringMatchOnBrandApiModel() {
        device("Samsung", "SM-A556E")
        // Each entry is matched as a substring of brand, API level and model: "samsung.35" hits
        // brand plus level and "A556" hits the model. A wrong level, a non-JSON string or an empty
        // string all give false.
        assertTrue(DeviceUtils.isCurDeviceInWhiteList("[\"samsung.35\"]"))
        assertTrue(DeviceUtils.isCurDeviceInWhiteList("[\"A556\"]"))
        assertFalse(DeviceUtils.isCurDeviceInWhiteList("[\"samsung.34\", \"vivo\"]"))
        assertFalse(DeviceUtils.isCurDeviceInWhiteList("not json"))
        assertFalse(DeviceUtils.isCurDeviceInWhiteList(""))
    }

    @Test
    fun newConfigRulesMatchBrandIgnoringCaseAndApiLevel() {
        device("SAMSUNG", "SM-A556E")
        // Brand matches regardless of case. A 35+ rule matches at API 35 but a 36+ rule does not,
        // a bare 35 matches at 35, and ":+" with no level matches the brand at any level.
        assertTrue(DeviceUtils.isDeviceInNewConfig("[\"samsung:35+\"]"))
        assertFalse(DeviceUtils.isDeviceInNewConfig("[\"samsung:36+\"]"))
        assertTrue(DeviceUtils.isDeviceInNewConfig("[\"oppo:+\", \"samsung:35\"]"))
        assertFalse(DeviceUtils.isDeviceInNewConfig("[\"oppo:+\"]"))
        // an unparsable config keeps the last rules
        assertFalse(DeviceUtils.isDeviceInNewConfig("[\"broken\"]"))
        device("OPPO", "CPH1")
        assertTrue(DeviceUtils.isDeviceInNewConfig("[\"oppo:+\"]"))
    }

    @Test
    fun guideAndRotationFollowTheConfiguredListFormat() {
        device("Infinix", "X6833B")
        // With new_device_config unset, built-in lists decide. The first model gets both the guide
        // and portrait rotation, the second only rotation, and the third neither.
        assertTrue(DeviceUtils.isWidgetGuideSupported())
        assertTrue(DeviceUtils.isNeedRotateToPortrait(ctx))
        device("Samsung", "SM-A556E")
        assertFalse(DeviceUtils.isWidgetGuideSupported())
        assertTrue(DeviceUtils.isNeedRotateToPortrait(ctx))
        device("Google", "Pixel 8")
        assertFalse(DeviceUtils.isNeedRotateToPortrait(ctx))

        // With new_device_config at 1, the guide follows the rule list instead and admits this
        // device. Once new_widget_guide_manu is set to a 36+ rule, the API 35 device no longer
        // qualifies.
        seedPbConfig(mapOf("new_device_config" to "1"))
        device("Samsung", "SM-A556E")
        assertTrue(DeviceUtils.isWidgetGuideSupported())
        seedPbConfig(mapOf("new_device_config" to "1", "new_widget_guide_manu" to "[\"samsung:36+\"]"))
        assertFalse(DeviceUtils.isWidgetGuideSupported())
    }

    @Test
    fun pinWidgetPermissionIsNeededOnlyWhereTheShortcutOpIsDenied() {
        device("Xiaomi", "23127PN0CG")
        val ops = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        // The app op is set to ignored for this app's uid, which under default config makes
        // needRequestPermForPinWidget true.
        ops.setMode(10017, Process.myUid(), ctx.packageName, AppOpsManager.MODE_IGNORED)
        assertTrue(DeviceUtils.needRequestPermForPinWidget(ctx))

        // req_perm_before_pin_widget at 0 turns the check off even while the op is still denied.
        seedPbConfig(mapOf("req_perm_before_pin_widget" to "0"))
        assertFalse(DeviceUtils.needRequestPermForPinWidget(ctx))

        seedPbConfig(emptyMap())
        // Once the op is allowed, no permission is needed, and the other brand needs none either.
        ops.setMode(10017, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        assertFalse(DeviceUtils.needRequestPermForPinWidget(ctx))
        device("Samsung", "SM-A556E")
        assertFalse(DeviceUtils.needRequestPermForPinWidget(ctx))
    }

    @Test
    fun deviceStatesAndStandbyBucket() {
        // Shadows fix power-save mode and a rare standby bucket, so both readers have known values
        // to return.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
            .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)

        val states = DeviceUtils.getAllDeviceStates(ctx)
        assertEquals(true, states["powerSave"])
        assertTrue(states.keys.containsAll(listOf("keyguardLocked", "screenOn", "idle", "networkConnected")))
        assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE, DeviceUtils.getStandbyBucket(ctx))
    }
}
