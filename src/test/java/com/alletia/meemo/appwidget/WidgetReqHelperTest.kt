/*
 * Checks how WidgetReqHelper routes refreshes to the request service of each widget type. A
 * refresh of all widgets must reach exactly the pcinfo and battle paths of the two installed
 * providers. A manual refresh of the commercial widget must reach only pcinfo, and a page action
 * naming the battle tab must reach the battle service. Progress is read from the update broadcasts
 * each provider receives and from the local server's request log.
 */
package com.alletia.meemo.appwidget

import android.os.Bundle
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetReqHelperTest {
    private val server = startServer(mapOf("widget/pcinfo.json" to """{"code":0}""", "widget/battle.json" to """{"code":0}"""))

    @After
    fun tearDown() = server.stop()

    /**
     * Waits until the provider has received n update broadcasts in total, so counts carry over
     * from earlier steps.
     */
    private fun done(provider: Class<*>, n: Int) = waitUntil { updates(provider).size == n }

    @Test
    fun dispatchesToTheServicesOfTheInstalledWidgets() {
        login()
        seedPbConfig(mapOf("combine_widget" to "1"))
        val commercial = install(CommercialWidget::class.java)
        val battle = install(MeemoBattleWidget::class.java)

        // Every installed widget's service requests once, and only those.
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        done(CommercialWidget::class.java, 1)
        done(MeemoBattleWidget::class.java, 1)
        // Comparing sets ignores order and repeats but fails on any extra path.
        assertEquals(setOf("widget/pcinfo", "widget/battle"), server.requests().map { it.path }.toSet())

        WidgetReqHelper.manualRefresh(ctx, WidgetInternalType.TYPE_COMMERCIAL, commercial, "manual", Bundle())
        done(CommercialWidget::class.java, 2)
        assertEquals(2, server.count("widget/pcinfo"))

        // In combined mode the battle tab's page goes to the battle service.
        val page = Bundle().apply { putString("common_page_index", "battle_tab") }
        WidgetReqHelper.paginationRefresh(ctx, WidgetInternalType.TYPE_FRIEND_4x2, battle, "page_action", page)
        done(MeemoBattleWidget::class.java, 2)
        assertEquals(2, server.count("widget/battle"))
    }
}
