package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.MMKVUtil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionHintAssistantTest {

    @Test
    fun shouldShowHintFollowsItsRules() {
        val hour = 3600_000L
        val now = System.currentTimeMillis()
        val show = PermissionHintAssistant::shouldShowHint
        // the first call records the install time and waits
        assertFalse(show())
        assertTrue(MMKVUtil.decodeLong("widget_install_time", -1) > 0)
        // one hour by default, counted from install or the last refresh
        MMKVUtil.encodeLong("widget_install_time", now - hour / 2)
        assertFalse(show())
        MMKVUtil.encodeLong("widget_install_time", now - 2 * hour)
        assertTrue(show())
        PermissionHintAssistant.recordLastRefreshTime()
        assertFalse(show())
        PermissionHintAssistant.clearLastAutoRefreshTime()
        // configured in seconds; 0 is off
        MMKVUtil.encodeInt("show_permission_hint_interval", 3 * 3600)
        assertFalse(show())
        MMKVUtil.encodeInt("show_permission_hint_interval", 0)
        assertFalse(show())
        MMKVUtil.remove("show_permission_hint_interval")
        // a cancel holds it back for five days
        PermissionHintAssistant.recordClickCancel()
        assertFalse(show())
        MMKVUtil.encodeLong("widget_click_cancel", now - 6 * 24 * hour)
        assertTrue(show())
    }
}
