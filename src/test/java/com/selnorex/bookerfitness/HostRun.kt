/*
 * Each step line in the input is split into a verb and the rest, applied to the running app, and
 * followed by a printout of what changed. After every step, run prints the new plugin events,
 * closes an app activity that finished, starts the app's own launched activities (others are only
 * printed), reports notifications that appeared, changed or went away, and pushes a newly loaded
 * page onto the web view's history. Between steps the class keeps the activity in front and the
 * last url it pushed. Time moves only through passTime, which sleeps for real and idles the main
 * looper by the same amount, so the wall clock and looper work stay in step.
 */
package com.selnorex.bookerfitness

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.health.sync.HealthSyncManager
import app.health.sync.RestProgressView
import app.health.sync.SessionStore
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import stubs.host.DocumentsStandIn
import stubs.host.HealthConnectStandIn
import stubs.host.PlayStoreStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * The host run, not a test (the README's start command runs it with -Dtest=HostRun): it starts the app under
 * Robolectric with the stand-ins, then plays the page and Android from the steps in -Dhost.input, printing each outcome.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostRun.SafeAreaWebView::class])
class HostRun {
    @Test
    fun run() {
        val input = File(System.getProperty("host.input") ?: error("give the steps with -Dhost.input=<file>"))
        ShadowChoreographer.setPaused(true) // animation frames follow the clock
        AppHost().start().use { host ->
            println("started ${host.activity.javaClass.simpleName}, plugins: BfNative=${host.bridge.getPlugin("BfNative") != null}, backend ${host.backend.baseUrl()}")
            // Blank lines and lines starting with # are skipped. The verb ends at the first space,
            // and rest is empty when there is none.
            for (line in input.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                // The event count and the notification map are taken before the step, so only its
                // own effects are printed afterwards.
                val seenEvents = host.events.size
                val seenNotes = notifications(host)
                step(host, line.substringBefore(' '), line.substringAfter(' ', ""))
                host.events.drop(seenEvents).forEach { println("  event ${it.first} ${it.second}") }
                closeFinished()
                // the app's own activities start for real; others (settings, browser, stores) are only shown
                generateSequence { shadowOf(host.app).nextStartedActivity }.forEach {
                    if (it.component?.packageName == host.app.packageName) open(host, it)
                    else println("  started activity ${it.component?.className ?: it.action} ${it.dataString ?: ""}")
                }
                // A notification is printed when its key is new or when its channel, title or text
                // changed. Keys present before the step but gone now print as gone.
                notifications(host).let { now ->
                    now.filter { seenNotes[it.key]?.let(::describe) != describe(it.value) }.values.forEach { println("  notification ${describe(it)}") }
                    (seenNotes - now.keys).values.forEach { println("  notification gone ${it.notification.channelId}") }
                }
                // the web view keeps each page it loads in its history, as on the phone
                shadowOf(host.bridge.webView).run { lastLoadedUrl?.takeIf { it != loadedUrl }?.let { loadedUrl = it; pushEntryToHistory(it) } }
            }
        }
    }

    /** Robolectric's web view, also keeping the safe area from the app's latest script among all the others (Capacitor's too). */
    @Implements(WebView::class)
    class SafeAreaWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // From a script holding --safe-area-top','24px' this yields top=24px, with several
            // pairs joined by spaces. A script with no match leaves the previous value, because
            // ifEmpty turns it into null.
            Regex("--safe-area-(\\w+)','(\\w+)'").findAll(script).joinToString(" ") { "${it.groupValues[1]}=${it.groupValues[2]}" }
                .ifEmpty { null }?.let { safeArea = it }
            // The script still runs through Robolectric's own shadow.
            super.evaluateJavascript(script, callback)
        }

        /**
         * Held statically, so screen can read it without the shadow instance; it lasts for the
         * whole run.
         */
        companion object { var safeArea: String? = null }
    }

    /** The activity in front: the latest one opened that is still there, else MainActivity. */
    private var opened: ActivityController<out Activity>? = null
    /**
     * The url last pushed to the history, compared against the shadow's lastLoadedUrl after each
     * step.
     */
    private var loadedUrl: String? = null
    /**
     * A finishing or destroyed activity falls back to MainActivity.
     */
    private fun front(host: AppHost): Activity = opened?.get()?.takeUnless { it.isFinishing || it.isDestroyed } ?: host.activity

    /** An activity of the app that finished is paused, stopped and destroyed, as on the phone. */
    private fun closeFinished() {
        // Returns when no activity was opened or the opened one is not finishing.
        val closing = opened?.takeIf { it.get().isFinishing } ?: return
        closing.pause().stop().destroy()
        opened = null
        println("  ${closing.get().javaClass.simpleName} closed")
    }

    /**
     * Keyed by tag:id, so an update to one notification keeps the same key and shows up as a
     * change.
     */
    private fun notifications(host: AppHost) = shadowOf(host.app.getSystemService(NotificationManager::class.java)).activeNotifications
        .associateBy { "${it.tag}:${it.id}" }

    /**
     * Gives channel: title | text, with the text empty when absent. This form is used both for
     * printing and for spotting changes.
     */
    private fun describe(n: StatusBarNotification) = with(n.notification) {
        "$channelId: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"
    }

    /** The newest notification that matches, as the phone shows it. */
    private fun newest(host: AppHost, match: (Notification) -> Boolean) =
        notifications(host).values.filter { match(it.notification) }.maxByOrNull { it.postTime }

    /** An activity of the app starts: MainActivity (singleTask, already running) gets the intent and comes to the front. */
    @Suppress("UNCHECKED_CAST")
    private fun open(host: AppHost, intent: Intent) {
        // Read before newIntent, because the lifecycle calls below depend on the state
        // MainActivity was in.
        val main = host.activity.lifecycle.currentState
        if (intent.component?.className == MainActivity::class.java.name) {
            // A stopped MainActivity (CREATED) is restarted and then resumed, a started one is
            // only resumed, and a resumed one only receives the intent.
            host.controller.newIntent(intent)
            if (main == Lifecycle.State.CREATED) host.controller.restart()
            if (main != Lifecycle.State.RESUMED) host.controller.resume()
            // MainActivity is in front again, so any tracked other activity is dropped.
            opened = null
        } else {
            // Any other activity is built fresh with the intent and taken through creation, start
            // and resume by setup.
            opened = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        }
        println("  opened ${front(host).javaClass.simpleName}")
        screen(host)
    }

    /** What the screen in front shows. */
    private fun screen(host: AppHost) {
        val shown = front(host)
        if (shown is MainActivity) {
            val window = shown.window
            val web = shadowOf(shown.bridge.webView)
            val bars = WindowCompat.getInsetsController(window, window.decorView)
            // A light status-bar appearance means dark icons, hence the reversed words. The cover
            // counts as up while the insets overlay view is attached.
            println("  MainActivity: window ${hex((window.decorView.background as? ColorDrawable)?.color)}, web view ${hex(web.backgroundColor)}, " +
                "${if (bars.isAppearanceLightStatusBars) "dark" else "light"} bar icons, cover ${if (shown.insetsOverlay?.view?.parent != null) "up" else "gone"}")
            // Only these four constants are named; any other feedback prints as none.
            val haptics = mapOf(HapticFeedbackConstants.CONFIRM to "CONFIRM", HapticFeedbackConstants.REJECT to "REJECT",
                HapticFeedbackConstants.LONG_PRESS to "LONG_PRESS", HapticFeedbackConstants.KEYBOARD_TAP to "KEYBOARD_TAP")
            println("  safe area ${SafeAreaWebView.safeArea ?: "not set"}, refresh rate ${window.attributes.preferredRefreshRate}, " +
                "haptic ${haptics[web.lastHapticFeedbackPerformed()] ?: "none"}, url ${web.lastLoadedUrl}")
        } else {
            println("  ${shown.javaClass.simpleName}:")
            // Walks the whole tree under the content view. Button is tested before TextView
            // because Button extends TextView.
            views(shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).forEach { view ->
                println("    " + when (view) {
                    is Button -> "button '${view.text}'"
                    is TextView -> "text '${view.text}' ${hex(view.currentTextColor)}"
                    is RestProgressView -> "rings ${hex(view.color)}"
                    else -> view.javaClass.simpleName
                } + ((view.background as? ColorDrawable)?.let { " on ${hex(it.color)}" } ?: ""))
            }
        }
    }

    /** That much wall-clock time passes (the countdown and the glyph read it); the looper's clock follows. */
    private fun passTime(ms: Long) {
        // Sleeps in 10 ms steps and idles the looper by the real time that passed, capped at ms.
        // For example, with ms 25 and sleeps lasting 12, 11 and 11 ms, it idles 12, then 11, then
        // 2, and stops at 25.
        val begin = System.currentTimeMillis()
        var moved = 0L
        while (moved < ms) {
            Thread.sleep(10)
            val now = minOf(ms, System.currentTimeMillis() - begin)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved))
            moved = now
        }
    }

    /** Waits up to 5 s of wall-clock time for the latest call's answer, the looper's clock moving along as with clock. */
    private fun answer(host: AppHost): AppHost.Answer? {
        // Polls lastAnswer(0) without waiting, moving time 10 ms each round, and gives null after
        // 5 s of real time.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            host.lastAnswer(0)?.let { return it }
            if (System.currentTimeMillis() > deadline) return null
            passTime(10)
        }
    }

    /**
     * ARGB as eight hex digits, or none for null.
     */
    private fun hex(color: Int?) = color?.let { "#%08X".format(it) } ?: "none"
    /**
     * Pre-order: the view itself first, then each child's subtree in child order.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun step(host: AppHost, verb: String, rest: String) {
        when (verb) {
            "call" -> {
                // The method name comes first, then optional JSON; missing or blank data becomes
                // {}.
                val method = rest.substringBefore(' ')
                // "now+90000" in the data stands for that many milliseconds from now
                val json = Regex("now\\+(\\d+)").replace(rest.substringAfter(' ', "{}").ifBlank { "{}" }) {
                    (System.currentTimeMillis() + it.groupValues[1].toLong()).toString()
                }
                // For example, with the clock at 1000000 ms, now+90000 has become 1090000 here.
                val data = JSObject(json)
                // A wait of 0 returns only an answer that is already there. Otherwise answer polls
                // for up to 5 s, and a call still waiting on a screen prints as pending.
                println("  ${host.call(method, data, 0) ?: answer(host) ?: "pending (waits for a screen's answer)"}")
            }
            "permit" -> shadowOf(host.app).grantPermissions(*rest.split(' ').toTypedArray())
            "grant" -> HealthConnectStandIn.permissions.grantPermissions(if (rest == "all") HealthSyncManager.REQUIRED else rest.split(' ').toSet())
            "answer" -> {
                // Any rest starting with ok is RESULT_OK. Whatever follows the first space, if not
                // blank, becomes the result's data uri.
                val code = if (rest.startsWith("ok")) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { Intent().setData(Uri.parse(it)) }
                // the runtime permission screen grants (ok) or denies (cancel) what was asked
                val permissions = shadowOf(host.activity).peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS
                // Prints the action of the request that was answered, then the plugin's answer,
                // then lets 2 s pass for any follow-up work.
                println("  answered ${(if (permissions) host.answerPermissions(code == Activity.RESULT_OK) else host.answerActivity(code, data)).action}")
                println("  ${answer(host) ?: "no answer"}")
                passTime(2_000)
            }
            "hc" -> insertRecord(rest.substringBefore(' '), JSObject(rest.substringAfter(' ', "{}").ifBlank { "{}" }))
            "work" -> runWork(host)
            "clock" -> passTime(rest.toLong())
            "alarm" -> {
                // the plugin set it through the activity's context
                val alarm = shadowOf(host.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
                // Sends the alarm's PendingIntent and drains the main looper so its receiver runs.
                if (alarm == null) println("  no alarm set") else { alarm.operation!!.send(); shadowOf(Looper.getMainLooper()).idle() }
            }
            "background" -> host.controller.pause().stop()
            "foreground" -> host.controller.restart().resume()
            "push-token" -> {
                // A new service instance is created for each token.
                val service = Robolectric.buildService(BfMessagingService::class.java).create().get()
                service.onNewToken(rest)
                // waits until the app is done with the token: recorded, skipped or failed
                val scope = BfMessagingService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
                runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }
                // fcmSent in the plain prefs holds the token the app last recorded, or null.
                println("  app recorded token ${SessionStore(host.app).prefs.getString("fcmSent", null)}")
            }
            "push-message" -> {
                // Each top-level key becomes a data entry, with its value read as a string.
                val json = JSObject(rest)
                val message = RemoteMessage.Builder("app@fcm").apply { json.keys().forEach { addData(it, json.getString(it)) } }.build()
                Robolectric.buildService(BfMessagingService::class.java).create().get().onMessageReceived(message)
            }
            "glyph-bind" -> {
                // Binds the toy, lets 3 s pass, prints what the matrix manager recorded (the lit
                // count is the number of values above 0 in the last frame), then unbinds.
                val toy = Robolectric.buildService(RestGlyphToy::class.java).create().get()
                toy.onBind(Intent("com.nothing.glyph.TOY"))
                passTime(3_000)
                val matrix = com.nothing.ketchum.GlyphMatrixManager.getInstance(host.app)
                println("  glyph registered=${matrix.registered} frames=${matrix.frames} lit=${matrix.lastFrame?.count { it > 0 }}")
                toy.onUnbind(Intent())
            }
            "doc" -> {
                // Expects a name, a mime type and a byte count; the content is each index cast to
                // a byte.
                val (name, mime, bytes) = rest.split(' ')
                println("  ${DocumentsStandIn.add(name, mime, ByteArray(bytes.toInt()) { it.toByte() })}")
            }
            "tap" -> newest(host) { it.channelId == rest }?.let { n ->
                n.notification.contentIntent.send()
                // the phone removes an auto-cancel notification once tapped
                if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) host.app.getSystemService(NotificationManager::class.java).cancel(n.tag, n.id)
            } ?: println("  no notification on $rest")
            "full-screen" -> newest(host) { it.fullScreenIntent != null }?.let {
                // The keyguard is locked before the full-screen intent is sent.
                shadowOf(host.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
                it.notification.fullScreenIntent.send()
            } ?: println("  no full-screen notification")
            "screen" -> screen(host)
            "press" -> views(front(host).window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == rest }?.performClick()
                ?: println("  no button '$rest'")
            "page-load" -> {
                val webView = host.bridge.webView
                // Reports a page start for the app url to the bridge's client, tells the host the
                // page loaded, then drains the looper.
                shadowOf(webView).webViewClient.onPageStarted(webView, host.bridge.appUrl, null)
                host.pageLoaded()
                shadowOf(Looper.getMainLooper()).idle()
            }
            "back" -> {
                val shown = front(host)
                // Back only applies when another activity is in front or MainActivity is at least
                // started.
                if (shown == host.activity && !host.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return println("  the app is not in front")
                // The goBack count before the press shows afterwards whether the web view handled
                // back.
                val wentBack = shadowOf(host.bridge.webView).goBackInvocations
                @Suppress("DEPRECATION") shown.onBackPressed()
                shadowOf(Looper.getMainLooper()).idle()
                // Three outcomes: the activity finished and is closed; the page went back; or
                // nothing handled back and MainActivity is paused and stopped as the task moves to
                // the back.
                when {
                    shown.isFinishing -> closeFinished()
                    shadowOf(host.bridge.webView).goBackInvocations > wentBack -> println("  page went back to ${host.bridge.webView.originalUrl}")
                    else -> {
                        println("  task moved to back")
                        host.controller.pause().stop()
                    }
                }
            }
            "store-referrer" -> PlayStoreStandIn.install(host.app, rest)
            "backend" -> with(host.backend) {
                // Prints what the backend has received so far, followed by the list of its
                // requests.
                println("  activities=${activities.size} sleep=${sleep.size} routes=$routes fcm=$fcmTokens devices=$devices media=${mediaNames}")
                println("  requests=$requests")
            }
            else -> println("  unknown step '$verb'")
        }
    }

    /** hc exercise {"minutes","type","kcal","hr":[...],"route":n points} or hc sleep {"minutes"}, ending an hour ago. */
    private fun insertRecord(kind: String, data: JSObject) {
        // Records end an hour before now and last minutes (30 when absent), with a UTC offset at
        // both ends.
        val end = Instant.now().minus(Duration.ofHours(1))
        val start = end.minus(Duration.ofMinutes(data.optLong("minutes", 30)))
        val zone = ZoneOffset.UTC
        if (kind == "sleep") {
            println("  ids ${HealthConnectStandIn.insert(SleepSessionRecord(start, zone, end, zone, Metadata.manualEntry()))}")
            return
        }
        val points = data.optInt("route", 0)
        // n route points one second apart from the start, latitude rising by 0.0001 per point.
        val route = if (points > 0) ExerciseRoute((0 until points).map {
            ExerciseRoute.Location(start.plusSeconds(it.toLong()), 40.0 + it / 10_000.0, -3.0)
        }) else null
        val records = mutableListOf<androidx.health.connect.client.records.Record>(ExerciseSessionRecord(start, zone, end, zone,
            Metadata.manualEntry(), data.optInt("type", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING), data.optString("title", null), exerciseRoute = route))
        // kcal becomes a total-calories record spanning the whole session.
        if (data.has("kcal")) records += TotalCaloriesBurnedRecord(start, zone, end, zone, Energy.kilocalories(data.getDouble("kcal")), Metadata.manualEntry())
        data.optJSONArray("hr")?.let { hr ->
            records += HeartRateRecord(start, zone, end, zone, (0 until hr.length()).map {
                // hr values become samples 10 s apart, starting at the session start.
                HeartRateRecord.Sample(start.plusSeconds(it * 10L), hr.getLong(it))
            }, Metadata.manualEntry())
        }
        println("  ids ${HealthConnectStandIn.insert(*records.toTypedArray())}")
    }

    /** Runs every unique work that is due, as WorkManager would once its constraints and delays are met. */
    private fun runWork(host: AppHost) {
        val manager = WorkManager.getInstance(host.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(host.app)!!
        // Only unfinished work under these two unique names is driven.
        for (name in listOf("bf-upload", "hc-sync")) {
            for (info in manager.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }) {
                // Constraints, the initial delay and, for periodic work, the period delay are all
                // marked met, which lets the test driver run it.
                driver.setAllConstraintsMet(info.id)
                driver.setInitialDelayMet(info.id)
                if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
                // a periodic run ends ENQUEUED again with its next period scheduled
                val end = host.waitFor(60_000) {
                    // Done when the work finished, when an attempt completed and it is no longer
                    // running (a retry), or when periodic work was rescheduled with a new next
                    // time. After 60 s with none of these, null prints as still running.
                    manager.getWorkInfoById(info.id).get()?.takeIf {
                        it.state.isFinished || it.state != WorkInfo.State.RUNNING && it.runAttemptCount > info.runAttemptCount ||
                            (it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != info.nextScheduleTimeMillis)
                    }
                }
                println("  work $name: ${end?.let { "${it.state}, attempts ${it.runAttemptCount}" } ?: "still running"}")
            }
        }
    }
}
