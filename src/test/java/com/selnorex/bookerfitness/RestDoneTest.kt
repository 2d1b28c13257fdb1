/*
 * Robolectric tests that start a rest with host.restStart, then drive restLooper and the scheduled
 * alarms to reach the rest's end. The first test fires the alarm by hand and checks the done
 * notification. It then builds RestDoneActivity from the notification's full-screen intent and
 * checks its colours, texts, open button and self-close. The second test binds RestGlyphToy and
 * counts the frames sent to the matrix manager until the rest is cancelled and the toy is unbound.
 */
package com.selnorex.bookerfitness

import android.app.KeyguardManager
import android.app.Notification
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Vibrator
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.health.sync.RestNotifications
import app.health.sync.RestProgressView
import com.nothing.ketchum.GlyphMatrixManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** What follows a running rest: the alarm with its done screen and the glyph toy. Helpers in RestTimerTest.kt. */
@RunWith(RobolectricTestRunner::class)
class RestDoneTest {
    /** The alarm replaces the countdown with the done notification and its full-screen RestDoneActivity, which opens the app or closes itself. */
    @Test
    fun alarmPostsDoneNotificationAndScreen() = AppHost().start().use { host ->
        host.restAllowNotifications()
        // The rest ends a minute from now. The pairs set the done texts, the button label, and the
        // accent, background and text colours checked on the screen below.
        host.restStart(System.currentTimeMillis() + 60_000, "doneTitle" to "Done!", "doneBody" to "Next set", "openLabel" to "Go",
            "accent" to "#FF0000", "bg" to "#000080", "fg" to "#FFFF00")
        // Pausing and stopping the activity puts the app in the background before the alarm fires.
        host.controller.pause().stop()
        restLooper.idleFor(Duration.ofSeconds(1))
        // Sends the single scheduled alarm's PendingIntent by hand instead of waiting out the
        // minute.
        host.restAlarms().single().pending.send()
        restLooper.idle()
        // The countdown notification and its tick runnable are both gone once the done
        // notification is posted.
        assertNull(host.restNotes().getNotification(7101))
        assertNull(RestNotifications.tickRunnable)
        val n = host.restNotes().getNotification(7102)
        assertEquals(listOf("bf_rest_done", "Done!", "Next set"), listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)))
        assertEquals("Go", n.actions.single().title)
        assertEquals(MainActivity::class.java.name, n.actions.single().actionIntent.targetClass())
        assertEquals(RestDoneActivity::class.java.name, n.fullScreenIntent.targetClass())
        assertEquals(RestNotifications.vibrationPattern.toList(), shadowOf(host.app.getSystemService(Vibrator::class.java)).pattern.toList())

        val screenIntent = shadowOf(n.fullScreenIntent).savedIntent
        shadowOf(host.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true) // shown over the lock screen
        ShadowChoreographer.setPaused(true) // the rings' frames follow the clock
        // Built from the notification's own saved intent, so the screen starts the way a tap on
        // the notification would start it.
        val screen = Robolectric.buildActivity(RestDoneActivity::class.java, screenIntent).setup().get()
        // The indices below rely on the child order: rings, title, body, then the open button.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The colours come out opaque: #000080 for the background, #FF0000 for the accent on the
        // rings and #FFFF00 for the title text.
        assertEquals(0xFF000080.toInt(), (root.background as ColorDrawable).color)
        assertEquals(0xFFFF0000.toInt(), (root.getChildAt(0) as RestProgressView).color)
        val title = root.getChildAt(1) as TextView
        assertEquals(listOf("Done!", "Next set"), listOf(title.text.toString(), (root.getChildAt(2) as TextView).text.toString()))
        assertEquals(0xFFFFFF00.toInt(), title.currentTextColor)
        val open = root.getChildAt(3) as Button
        assertEquals("Go", open.text.toString())
        // Tapping open starts MainActivity and finishes the done screen.
        open.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)

        // A second screen left alone closes itself.
        val left = Robolectric.buildActivity(RestDoneActivity::class.java, screenIntent).setup().get()
        restLooper.idleFor(Duration.ofMillis(100)) // the rings' first frame
        // At 12.1 s the screen is still open, and by 14.1 s it has finished, so its auto-close
        // falls between those two times.
        restLooper.idleFor(Duration.ofSeconds(12))
        assertFalse(left.isFinishing) // the rings still run
        restLooper.idleFor(Duration.ofSeconds(2))
        assertTrue(left.isFinishing)
    }

    /** The glyph system binds the toy; each second the matrix shows the share of the rest still left, until unbound. */
    @Test
    fun glyphToyShowsRestCountdown() = AppHost().start().use { host ->
        val matrix = GlyphMatrixManager.getInstance(host.app)
        val end = System.currentTimeMillis() + 20_500
        host.restStart(end)
        // With begin moved back, the rest spans 62.5 s with 20.5 s left. That is 20.5/62.5 of 625
        // pixels, so 205 are lit, and the range allows for time passing.
        RestNotifications.getPrefs(host.app).edit().putLong("begin", end - 62_500).commit() // begun 42 s ago: 100 ms a pixel
        val first = matrix.frames
        // Binding with the glyph TOY action registers with the manager and draws a first frame at
        // once.
        val toy = Robolectric.buildService(RestGlyphToy::class.java, Intent("com.nothing.glyph.TOY")).create().bind()
        assertTrue(matrix.registered && toy.get().running)
        assertEquals("23112", matrix.target)
        assertEquals(first + 1, matrix.frames)
        assertTrue(matrix.lastFrame.count { it == 255 } in 200..205)
        assertEquals(625, matrix.lastFrame.size)
        restLooper.idleFor(Duration.ofSeconds(3))
        // Three seconds add three more frames, one per second.
        assertEquals(first + 4, matrix.frames)
        host.call("cancelRestTimer")
        restLooper.idleFor(Duration.ofSeconds(1))
        // After cancel, the next frame is blank.
        assertTrue(matrix.lastFrame.all { it == 0 })
        toy.unbind()
        val shown = matrix.frames
        restLooper.idleFor(Duration.ofSeconds(5))
        // Once unbound, no more frames are drawn and the manager is unregistered.
        assertEquals(shown, matrix.frames)
        assertFalse(matrix.registered || toy.get().running)
    }
}
