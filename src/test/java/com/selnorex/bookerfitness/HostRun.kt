package com.selnorex.bookerfitness

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.health.sync.HealthSyncManager
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HealthConnectStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * The host run, not a test (the README's start command runs it with -Dtest=HostRun): it starts the app under
 * Robolectric with the stand-ins, then plays the page and Android from the steps in -Dhost.input, printing each outcome.
 */
@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        val input = File(System.getProperty("host.input") ?: error("give the steps with -Dhost.input=<file>"))
        AppHost().start().use { host ->
            println("started ${host.activity.javaClass.simpleName}, plugins: BfNative=${host.bridge.getPlugin("BfNative") != null}, backend ${host.backend.baseUrl()}")
            for (line in input.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val seenEvents = host.events.size
                val seenNotes = notifications(host).toSet()
                step(host, line.substringBefore(' '), line.substringAfter(' ', ""))
                host.events.drop(seenEvents).forEach { println("  event ${it.first} ${it.second}") }
                (notifications(host) - seenNotes).forEach { println("  notification $it") }
                generateSequence { shadowOf(host.app).nextStartedActivity }.forEach { println("  started activity ${it.component?.className ?: it.action} ${it.dataString ?: ""}") }
            }
        }
    }

    private fun notifications(host: AppHost) = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.channelId}: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text") ?: ""}" }

    private fun step(host: AppHost, verb: String, rest: String) {
        when (verb) {
            "call" -> {
                val method = rest.substringBefore(' ')
                // "now+90000" in the data stands for that many milliseconds from now
                val json = Regex("now\\+(\\d+)").replace(rest.substringAfter(' ', "{}").ifBlank { "{}" }) {
                    (System.currentTimeMillis() + it.groupValues[1].toLong()).toString()
                }
                val data = JSObject(json)
                println("  ${host.call(method, data, 5_000) ?: "pending (waits for a screen's answer)"}")
            }
            "permit" -> shadowOf(host.app).grantPermissions(*rest.split(' ').toTypedArray())
            "grant" -> HealthConnectStandIn.permissions.grantPermissions(if (rest == "all") HealthSyncManager.REQUIRED else rest.split(' ').toSet())
            "answer" -> {
                val code = if (rest.startsWith("ok")) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { Intent().setData(Uri.parse(it)) }
                println("  answered ${host.answerActivity(code, data).action}")
                println("  ${host.lastAnswer(5_000) ?: "no answer"}")
                host.waitFor(2_000) { null }
            }
            "hc" -> insertRecord(rest.substringBefore(' '), JSObject(rest.substringAfter(' ', "{}").ifBlank { "{}" }))
            "work" -> runWork(host)
            "clock" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "alarm" -> {
                // the plugin set it through the activity's context
                val alarm = shadowOf(host.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
                if (alarm == null) println("  no alarm set") else { alarm.operation!!.send(); shadowOf(Looper.getMainLooper()).idle() }
            }
            "background" -> host.controller.pause().stop()
            "foreground" -> host.controller.start().resume()
            "push-token" -> {
                Robolectric.buildService(BfMessagingService::class.java).create().get().onNewToken(rest)
                host.waitFor(3_000) { host.backend.fcmTokens.takeIf { rest in it } }
            }
            "push-message" -> {
                val json = JSObject(rest)
                val message = RemoteMessage.Builder("app@fcm").apply { json.keys().forEach { addData(it, json.getString(it)) } }.build()
                Robolectric.buildService(BfMessagingService::class.java).create().get().onMessageReceived(message)
            }
            "glyph-bind" -> {
                val toy = Robolectric.buildService(RestGlyphToy::class.java).create().get()
                toy.onBind(Intent("com.nothing.glyph.TOY"))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                val matrix = com.nothing.ketchum.GlyphMatrixManager.getInstance(host.app)
                println("  glyph registered=${matrix.registered} frames=${matrix.frames} lit=${matrix.lastFrame?.count { it > 0 }}")
                toy.onUnbind(Intent())
            }
            "backend" -> with(host.backend) {
                println("  activities=${activities.size} sleep=${sleep.size} routes=$routes fcm=$fcmTokens devices=$devices media=${mediaNames}")
                println("  requests=$requests")
            }
            else -> println("  unknown step '$verb'")
        }
    }

    /** hc exercise {"minutes","type","kcal","hr":[...],"route":n points} or hc sleep {"minutes"}, ending an hour ago. */
    private fun insertRecord(kind: String, data: JSObject) {
        val end = Instant.now().minus(Duration.ofHours(1))
        val start = end.minus(Duration.ofMinutes(data.optLong("minutes", 30)))
        val zone = ZoneOffset.UTC
        if (kind == "sleep") {
            println("  ids ${HealthConnectStandIn.insert(SleepSessionRecord(start, zone, end, zone, Metadata.manualEntry()))}")
            return
        }
        val points = data.optInt("route", 0)
        val route = if (points > 0) ExerciseRoute((0 until points).map {
            ExerciseRoute.Location(start.plusSeconds(it.toLong()), 40.0 + it / 10_000.0, -3.0)
        }) else null
        val records = mutableListOf<androidx.health.connect.client.records.Record>(ExerciseSessionRecord(start, zone, end, zone,
            Metadata.manualEntry(), data.optInt("type", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING), data.optString("title", null), exerciseRoute = route))
        if (data.has("kcal")) records += TotalCaloriesBurnedRecord(start, zone, end, zone, Energy.kilocalories(data.getDouble("kcal")), Metadata.manualEntry())
        data.optJSONArray("hr")?.let { hr ->
            records += HeartRateRecord(start, zone, end, zone, (0 until hr.length()).map {
                HeartRateRecord.Sample(start.plusSeconds(it * 10L), hr.getLong(it))
            }, Metadata.manualEntry())
        }
        println("  ids ${HealthConnectStandIn.insert(*records.toTypedArray())}")
    }

    /** Runs every unique work that is due, as WorkManager would once its constraints and delays are met. */
    private fun runWork(host: AppHost) {
        val manager = WorkManager.getInstance(host.app)
        val driver = WorkManagerTestInitHelper.getTestDriver(host.app)!!
        for (name in listOf("bf-upload", "hc-sync")) {
            for (info in manager.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }) {
                driver.setAllConstraintsMet(info.id)
                driver.setInitialDelayMet(info.id)
                if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
                // a periodic run ends ENQUEUED again with its next period scheduled
                val end = host.waitFor(60_000) {
                    manager.getWorkInfoById(info.id).get()?.takeIf {
                        it.state.isFinished || it.runAttemptCount > info.runAttemptCount ||
                            (it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != info.nextScheduleTimeMillis)
                    }
                }
                println("  work $name: ${end?.let { "${it.state}, attempts ${it.runAttemptCount}" } ?: "still running"}")
            }
        }
    }
}
