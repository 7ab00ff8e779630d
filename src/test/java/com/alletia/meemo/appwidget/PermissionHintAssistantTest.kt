package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.MMKVUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionHintAssistantTest {

    private val hour = 3600_000L
    private fun ago(ms: Long) = System.currentTimeMillis() - ms

    @Before
    fun clear() {
        listOf("widget_install_time", "widget_last_refresh_time", "widget_click_cancel",
            "show_permission_hint_interval").forEach { MMKVUtil.remove(it) }
    }

    @Test
    fun shouldShowHintFollowsItsRules() {
        // first call records the install time and waits
        assertFalse(PermissionHintAssistant.shouldShowHint())
        assertTrue(MMKVUtil.decodeLong("widget_install_time", -1) > 0)

        // default interval: one hour from install
        MMKVUtil.encodeLong("widget_install_time", ago(hour / 2))
        assertFalse(PermissionHintAssistant.shouldShowHint())
        MMKVUtil.encodeLong("widget_install_time", ago(2 * hour))
        assertTrue(PermissionHintAssistant.shouldShowHint())

        // a recorded refresh time starts the wait instead
        PermissionHintAssistant.recordLastRefreshTime()
        assertFalse(PermissionHintAssistant.shouldShowHint())
        PermissionHintAssistant.clearLastAutoRefreshTime()

        // configured interval in seconds; 0 switches the hint off
        MMKVUtil.encodeInt("show_permission_hint_interval", 3 * 3600)
        assertFalse(PermissionHintAssistant.shouldShowHint())
        MMKVUtil.encodeInt("show_permission_hint_interval", 60)
        assertTrue(PermissionHintAssistant.shouldShowHint())
        MMKVUtil.encodeInt("show_permission_hint_interval", 0)
        assertFalse(PermissionHintAssistant.shouldShowHint())
        MMKVUtil.remove("show_permission_hint_interval")

        // a cancel holds it back for five days
        PermissionHintAssistant.recordClickCancel()
        assertFalse(PermissionHintAssistant.shouldShowHint())
        MMKVUtil.encodeLong("widget_click_cancel", ago(6 * 24 * hour))
        assertTrue(PermissionHintAssistant.shouldShowHint())
        PermissionHintAssistant.clearInstallTime()
        assertEquals(-1L, MMKVUtil.decodeLong("widget_install_time", -1))
    }
}
