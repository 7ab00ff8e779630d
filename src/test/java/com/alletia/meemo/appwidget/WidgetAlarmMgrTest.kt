/*
 * Drives the widget refresh schedule end to end under Robolectric. WidgetAlarmMgr.startRegisterJob
 * must queue the unique work "game_info_work" and set an ELAPSED_REALTIME alarm. Firing that alarm
 * must refresh the installed commercial widget with one request to widget/pcinfo and set the next
 * alarm. A one-time request then makes a second request, and cancelAllWork cancels the work and
 * clears the alarm. The second test checks that the app's own start, with WorkManager built from
 * MeemoApplication's configuration, queues the work tagged req_data_worker_tag; both tests log in
 * and seed the config before anything is scheduled.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import androidx.work.Configuration
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WidgetAlarmMgrTest {
    private val server = startServer(mapOf("widget/pcinfo.json" to """{"code":0}"""))

    @After
    fun tearDown() = server.stop()

    @Test
    fun alarmAndWorkRefreshTheWidgetsUntilCancelled() {
        login()
        seedPbConfig(mapOf("double_alarm" to "1"))
        // Work runs on its own thread, since the refresh waits for the main looper.
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, config)
        // single() fails the test unless exactly one work item holds the unique name, so a
        // duplicate enqueue would show up here.
        fun state(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single()
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val id = install(CommercialWidget::class.java)

        WidgetAlarmMgr.startRegisterJob(ctx)
        assertEquals(State.ENQUEUED, state("game_info_work").state)
        // The !! fails the test at once if startRegisterJob set no alarm.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)

        // The alarm's broadcast reaches UserActionReceiver: a refresh, and the next alarm.
        alarms.fireAlarm(alarm)
        waitUntil { updates(CommercialWidget::class.java).size == 1 }
        assertEquals(1, server.count("widget/pcinfo"))
        // A new alarm after the fire shows that the refresh scheduled the next one.
        assertNotNull(alarms.peekNextScheduledAlarm())

        WidgetAlarmMgr.sendOneTimeRequest(ctx, "manual", id, 0)
        // The test driver holds constrained work until told its constraints are met, so without
        // this the one-time request would stay enqueued.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(state("one_time_req").id)
        waitUntil { state("one_time_req").state == State.SUCCEEDED }
        // Two requests in all: one from the alarm and one from the one-time work.
        assertEquals(2, server.count("widget/pcinfo"))

        WidgetAlarmMgr.cancelAllWork(ctx)
        assertEquals(State.CANCELLED, state("game_info_work").state)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    @Config(application = MeemoApplication::class)
    fun theAppsStartQueuesThePeriodicWorkFromItsOwnConfiguration() {
        // No test WorkManager: the start's WorkManager comes from MeemoApplication's Configuration.Provider.
        WorkManagerImpl.setDelegate(null)
        login()
        seedPbConfig(mapOf("double_alarm" to "1"))
        install(CommercialWidget::class.java)
        // ctx is the application, so this runs its start again with the user, config and widget
        // already in place.
        ctx.onCreate()
        val work = WorkManager.getInstance(ctx).getWorkInfosByTag("req_data_worker_tag").get()
        assertEquals(State.ENQUEUED, work.single().state)
    }
}
