/*
 * Exercises the native rest timer through the bridge under Robolectric. startRestTimer saves the
 * rest in the prefs from RestNotifications.getPrefs and schedules one wake-up alarm, while a
 * ticker re-posts a countdown notification only in the background. The top-level helpers wrap
 * Robolectric shadows so a test can read an AppHost's main looper, posted notifications and
 * scheduled alarms, and can start a rest from an end time in epoch milliseconds plus optional text
 * keys. Each test builds its own AppHost and closes it through use.
 */
package com.selnorex.bookerfitness

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import app.health.sync.RestNotifications
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

internal val restLooper get() = shadowOf(Looper.getMainLooper())
internal fun AppHost.restNotes() = shadowOf(app.getSystemService(NotificationManager::class.java))
internal fun AppHost.restAlarms() = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
/**
 * endsAt is put as a Double, and each extra pair becomes a string key such as title or text; the
 * !! fails the test at once if call gives no answer.
 */
internal fun AppHost.restStart(endsAt: Long, vararg texts: Pair<String, String>) =
    call("startRestTimer", JSObject().put("endsAt", endsAt.toDouble()).apply { texts.forEach { put(it.first, it.second) } })!!
internal fun AppHost.restAllowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
/**
 * Reads the deprecated operation field of a scheduled alarm, hence the suppression; the !! fails
 * the test when the alarm carries no PendingIntent.
 */
@Suppress("DEPRECATION") internal val ShadowAlarmManager.ScheduledAlarm.pending: PendingIntent get() = operation!!
/**
 * Gives the class name of the component in the Intent the PendingIntent was created with, or null
 * when that Intent names no component.
 */
internal fun PendingIntent?.targetClass() = shadowOf(this!!).savedIntent.component?.className

@RunWith(RobolectricTestRunner::class)
class RestTimerTest {
    /** endsAt checked; the rest saved (a running rest keeps its begin) with one alarm 7103 to RestAlarmReceiver, exact or not; a past end clears all. */
    @Test
    fun startRestTimerSavesRestAndSchedulesAlarm() = AppHost().start().use { host ->
        assertEquals("endsAt", host.call("startRestTimer")!!.rejected)
        // A negative end is rejected with the same endsAt code as a missing one.
        assertEquals("endsAt", host.restStart(-5).rejected)
        // Exact alarms are allowed first, so this start must report exact true and use an exact
        // window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val end = System.currentTimeMillis() + 60_000
        val flags = host.restStart(end, "title" to "Rest").resolved!!
        // POST_NOTIFICATIONS is never granted in this test, and the answer reports notifications
        // false.
        assertEquals(listOf(true, false), listOf(flags.getBool("exact"), flags.getBool("notifications")))
        assertTrue(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("bf_rest_done") != null)
        val alarm = host.restAlarms().single()
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, end, ShadowAlarmManager.WINDOW_EXACT), listOf(alarm.getType(), alarm.triggerAtMs, alarm.windowLengthMs))
        assertEquals(7103, shadowOf(alarm.pending).requestCode)
        assertEquals("com.selnorex.bookerfitness.REST_END", shadowOf(alarm.pending).savedIntent.action)
        assertEquals(RestAlarmReceiver::class.java.name, alarm.pending.targetClass())
        assertNull(RestNotifications.tickRunnable) // in the foreground nothing ticks

        val prefs = RestNotifications.getPrefs(host.app)
        // begin is read, then 20 ms pass, so a second start that reset begin would show a later
        // value below.
        val begin = prefs.getLong("begin", 0)
        Thread.sleep(20)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // With exact alarms now denied, the same call falls back to a heuristic window; the
        // running rest keeps its first begin while end moves 30 s later.
        assertFalse(host.restStart(end + 30_000).resolved!!.getBool("exact")!!)
        assertEquals(listOf(begin, end + 30_000), listOf(prefs.getLong("begin", 0), prefs.getLong("end", 0)))
        assertEquals("Descanso", prefs.getString("title", null)) // no earlier key survives
        assertEquals(listOf(end + 30_000, ShadowAlarmManager.WINDOW_HEURISTIC), host.restAlarms().single().let { listOf(it.triggerAtMs, it.windowLengthMs) })
        // This rest ends 200 ms from now and the 300 ms sleep lets it run out, so the next start
        // finds it finished.
        host.restStart(System.currentTimeMillis() + 200)
        Thread.sleep(300)
        host.restStart(end) // the last rest is over: this one begins anew
        assertTrue(prefs.getLong("begin", 0) > begin)

        val status = host.call("restTimerStatus")!!.resolved!!
        // restTimerStatus answers exactly these three keys; sorting makes the check independent of
        // key order in the JSObject.
        assertEquals(listOf("exact", "fullScreen", "notifications"), status.keys().asSequence().sorted().toList())
        // An end already in the past still resolves with the flags, but leaves no alarm and no
        // saved key.
        assertTrue(host.restStart(System.currentTimeMillis() - 1).resolved!!.has("fullScreen"))
        assertTrue(host.restAlarms().isEmpty())
        assertTrue(prefs.all.isEmpty())
    }

    /** Ticker and foreground: in the background the countdown is re-posted each second until cancelRestTimer or the end; the foreground stops it. */
    @Test
    fun countdownTicksInBackgroundUntilCancelled() = AppHost().start().use { host ->
        assertEquals(listOf("0:01", "1:01", "1:00", "0:00", "0:00"), listOf(1L, 60_001, 60_000, 0, -1500).map(RestNotifications::formatCountdown))
        // Notifications are granted, then pause and stop put the activity in the background.
        host.restAllowNotifications()
        host.controller.pause().stop()
        assertNull(RestNotifications.tickRunnable) // background without a rest: no tick
        // With 65 900 ms left, the first title reads 1:06, the whole seconds rounded up.
        val end = System.currentTimeMillis() + 65_900
        host.restStart(end, "title" to "Rest", "text" to "Set 2")
        // Nothing is posted at start; the first countdown appears only after the looper runs for a
        // second.
        assertNull(host.restNotes().getNotification(7101))
        restLooper.idleFor(Duration.ofSeconds(1))
        val n = host.restNotes().getNotification(7101)
        assertEquals(listOf("Rest 1:06", "Set 2"), listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The expected timeout is 4.1 to 5 s longer than the 65 900 ms left.
        assertTrue(n.timeoutAfter in 70_000..70_900)
        assertEquals(MainActivity::class.java.name, n.contentIntent.targetClass())
        assertTrue(RestNotifications.tickerRunning)
        restLooper.idleFor(Duration.ofSeconds(1))
        // A second later, a new Notification object sits under the same id 7101, so the ticker
        // re-posts instead of keeping one notification.
        assertNotSame(n, host.restNotes().getNotification(7101))

        host.controller.restart().resume() // foreground: tick stopped, countdown removed
        assertNull(host.restNotes().getNotification(7101))
        assertNull(RestNotifications.tickRunnable)
        host.controller.pause().stop() // background again with the rest running: ticks
        restLooper.idleFor(Duration.ofSeconds(1))
        assertTrue(RestNotifications.tickerRunning)

        // cancelRestTimer resolves with no rejection and removes the countdown, the alarm, the
        // saved prefs and the ticker.
        assertTrue(host.call("cancelRestTimer")!!.rejected == null)
        assertNull(host.restNotes().getNotification(7101))
        assertTrue(host.restAlarms().isEmpty())
        assertTrue(RestNotifications.getPrefs(host.app).all.isEmpty())
        assertFalse(RestNotifications.tickerRunning)
        assertNull(RestNotifications.tickRunnable)

        // A 1.5 s rest: the ticker starts on the first looper second.
        host.restStart(System.currentTimeMillis() + 1_500)
        restLooper.idleFor(Duration.ofSeconds(1))
        assertTrue(RestNotifications.tickerRunning)
        // A real sleep past the 1.5 s end, so the next tick finds the rest over.
        Thread.sleep(1_600)
        restLooper.idleFor(Duration.ofSeconds(1)) // stops by itself at the end
        assertNull(RestNotifications.tickRunnable)
        // With the permission revoked, a rest running in the background starts no ticker.
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.restStart(System.currentTimeMillis() + 30_000)
        host.controller.restart().resume().pause().stop() // background, notifications not allowed: no tick
        assertNull(RestNotifications.tickRunnable)
    }
}
