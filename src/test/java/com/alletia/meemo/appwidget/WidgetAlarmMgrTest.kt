package com.alletia.meemo.appwidget

import android.app.AlarmManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alletia.meemo.appwidget.WidgetTestSupport.count
import com.alletia.meemo.appwidget.WidgetTestSupport.ctx
import com.alletia.meemo.appwidget.WidgetTestSupport.install
import com.alletia.meemo.appwidget.WidgetTestSupport.updates
import com.alletia.meemo.appwidget.WidgetTestSupport.waitUntil
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WidgetAlarmMgrTest {
    private lateinit var server: StubServer

    @After
    fun tearDown() = server.stop()

    @Test
    fun alarmAndWorkRefreshTheWidgetsUntilCancelled() {
        server = WidgetTestSupport.startServer(mapOf("widget/pcinfo.json" to """{"code":0,"infos":[]}"""))
        WidgetTestSupport.login()
        seedPbConfig(mapOf("double_alarm" to "1"))
        // Work runs on its own thread, since the refresh waits for the main looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        )
        val work = WorkManager.getInstance(ctx)
        fun state(name: String) = work.getWorkInfosForUniqueWork(name).get().single().state
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val id = install(CommercialWidget::class.java)

        WidgetAlarmMgr.startRegisterJob(ctx)
        assertEquals(WorkInfo.State.ENQUEUED, state("game_info_work"))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)

        // The alarm's broadcast reaches UserActionReceiver: a refresh, and the next alarm.
        alarms.fireAlarm(alarm)
        waitUntil { updates(CommercialWidget::class.java).size == 1 }
        assertEquals(1, server.count("widget/pcinfo"))
        assertNotNull(alarms.peekNextScheduledAlarm())

        WidgetAlarmMgr.sendOneTimeRequest(ctx, "manual", id, 0)
        val oneTime = work.getWorkInfosForUniqueWork("one_time_req").get().single()
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(oneTime.id)
        waitUntil { state("one_time_req") == WorkInfo.State.SUCCEEDED }
        assertEquals(2, server.count("widget/pcinfo"))

        WidgetAlarmMgr.cancelAllWork(ctx)
        assertEquals(WorkInfo.State.CANCELLED, state("game_info_work"))
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
