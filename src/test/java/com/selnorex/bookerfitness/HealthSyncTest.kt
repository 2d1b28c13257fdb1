/*
 * Tests the status, permission and syncNow plugin calls against HealthConnectStandIn and the local
 * backend, and holds the helpers that the other test files share. The top-level helpers build
 * records with fixed lengths (30 minutes of exercise, 10 minutes of sleep) and manualEntry
 * metadata, replace the grants and insert records. A device session has to be open before syncing,
 * and session() waits until the backend saw its config call. To see each upload body, the batching
 * test points bf.backend at a local HttpServer that forwards every request to the real backend.
 */
package com.selnorex.bookerfitness

import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_GOLF
import androidx.health.connect.client.records.metadata.Metadata.Companion.manualEntry
import androidx.health.connect.client.units.Energy.Companion.kilocalories
import androidx.health.connect.client.units.Length
import app.health.sync.HealthSyncManager.Companion.BACKGROUND
import app.health.sync.HealthSyncManager.Companion.EXERCISE
import app.health.sync.HealthSyncManager.Companion.REQUIRED
import app.health.sync.HealthSyncManager.Companion.SLEEP
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HealthConnectStandIn
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit.SECONDS
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The required set without the background permission; granting it makes "all" true.
 */
val READ = REQUIRED - BACKGROUND
/**
 * Three hours back, so sessions placed up to an hour after T0 still end before now. Whole seconds
 * keep the offsets derived from it exact.
 */
val T0: Instant = Instant.now().minusSeconds(3 * 3600).truncatedTo(SECONDS)

/**
 * manualEntry(id) sets the client record id, which shows after the colon in an uploaded hcId.
 */
fun exercise(id: String, start: Instant, type: Int = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, title: String? = null, route: ExerciseRoute? = null) =
    ExerciseSessionRecord(start, null, start.plusSeconds(1800), null, manualEntry(id), type, title, exerciseRoute = route)
fun sleep(start: Instant) = SleepSessionRecord(start, null, start.plusSeconds(600), null, manualEntry())
/**
 * Replaces the granted set rather than adding to it.
 */
fun grant(p: Set<String>) = HealthConnectStandIn.permissions.replaceGrantedPermissions(p)
fun insert(vararg r: Record) = HealthConnectStandIn.insert(*r)

/** A device session, once its config call reached the backend. */
fun AppHost.session() = apply {
    // A null rejected field means the call resolved.
    assertNull(call("setDeviceToken", JSObject().put("token", "bfw_test"))!!.rejected)
    // Returns once the backend has counted at least one config call.
    waitFor { backend.devices.takeIf { it > 0 } }
}

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    private fun AppHost.status() = call("hcStatus")!!.resolved!!
    private fun AppHost.sync() = call("syncNow")!!

    /** sdk, session prefs and flags from the grants; "all" ignores background; no grants read without HC. */
    @Test
    fun hcStatus() = AppHost().start().use { host ->
        var s = host.status()
        // On a fresh start the SDK is available, nothing has been synced or sent, and there is no
        // error.
        assertEquals(listOf("available", 0L, 0L, null), listOf(s.getString("sdk"), s.getLong("lastSyncAt"), s.getLong("lastSentAt"), s.getString("lastError")))
        assertTrue(s.has("battery") && s.has("notifications") && !s.getBool("exercise")!! && !s.getBool("all")!!)
        grant(READ)
        s = host.status()
        // READ grants exercise and sleep, and "all" is true without the background permission.
        assertEquals(listOf(true, true, false, true), listOf("exercise", "sleep", "background", "all").map { s.getBool(it) })
        // Without sleep, "all" is false even though background is granted.
        grant(READ - SLEEP + BACKGROUND)
        s = host.status()
        assertEquals(listOf(true, false, true, false), listOf("exercise", "sleep", "background", "all").map { s.getBool(it) })
        // SDK codes 2 and 1 report update and unavailable, and the grant flags are left out
        // entirely.
        for ((code, name) in listOf(2 to "update", 1 to "unavailable")) {
            HealthConnectStandIn.sdkStatus = code
            s = host.status()
            assertEquals(name, s.getString("sdk"))
            assertFalse(s.has("exercise") || s.has("all"))
        }
    }

    /** The whole REQUIRED set is asked for; hcPermsResult resolves the new status, then syncs and emits hcSynced. */
    @Test
    fun requestHcPermissions() = AppHost().start().use { host ->
        HealthConnectStandIn.sdkStatus = 1
        // Unavailable rejects before any permission is asked for.
        assertEquals("unavailable", host.call("requestHcPermissions")!!.rejected)
        HealthConnectStandIn.sdkStatus = 3
        host.session()
        insert(exercise("a", T0))
        // The call stays pending until the permission result comes in, so a short wait returns
        // null.
        assertNull(host.call("requestHcPermissions", waitMs = 300))
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertEquals(REQUIRED, asked.requestedPermissions.toSet())
        grant(setOf(EXERCISE))
        // The result array is all PERMISSION_GRANTED, yet the resolved status shows only the
        // exercise grant, so the flags come from the Health Connect grants.
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val s = host.lastAnswer()!!.resolved!!
        assertTrue(s.getBool("exercise")!! && !s.getBool("sleep")!!)
        // The sync that follows sends the one inserted session.
        assertEquals(1, host.waitFor { host.events.firstOrNull { it.first == "hcSynced" } }!!.second.getInt("activities"))
    }

    /** syncNow posts the sessions as JSON (type names, kcal active else total, distance, HR buckets, avg/max, sleep stages). */
    @Test
    fun syncNow() = AppHost().start().use { host ->
        host.session()
        grant(READ)
        val b = T0.plusSeconds(3600)
        fun at(s: Long, from: Instant = T0) = from.plusSeconds(s)
        // Seven samples summing to 820 give an avg of 117 (820/7 rounded down) and a max of 251.
        // The posted samples drop 24 and 251 and keep [1,25], [7,250] and [10,80], with times in
        // whole seconds.
        val hr = listOf(0L to 24L, 1000L to 25L, 3000L to 100L, 5000L to 251L, 7900L to 250L, 9000L to 90L, 10000L to 80L)
            .map { (ms, bpm) -> HeartRateRecord.Sample(T0.plusMillis(ms), bpm) }
        insert(
            exercise("run", T0, title = "x".repeat(90)), HeartRateRecord(T0, null, at(20), null, hr, manualEntry()),
            ActiveCaloriesBurnedRecord(at(60), null, at(600), null, kilocalories(300.4), manualEntry()),
            TotalCaloriesBurnedRecord(at(60), null, at(600), null, kilocalories(500.0), manualEntry()),
            DistanceRecord(at(60), null, at(600), null, Length.meters(5000.4), manualEntry()),
            exercise("golf", b, EXERCISE_TYPE_GOLF),
            TotalCaloriesBurnedRecord(at(60, b), null, at(600, b), null, kilocalories(512.4), manualEntry()),
            SleepSessionRecord(b, null, at(600, b), null, manualEntry(), stages = listOf(SleepSessionRecord.Stage(b, at(300, b), 4))),
        )
        // Two sessions and one sleep are sent, so sent is true.
        val r = host.sync().resolved!!
        assertEquals(listOf(2, 1, true), listOf(r.getInt("activities"), r.getInt("sleep"), r.getBool("sent")))
        val run = host.backend.activities.first { it.getString("type") == "RUNNING" }
        // The 90-character title is cut to 80. Active calories of 300.4 are used in place of the
        // total of 500, and they and the 5000.4 m distance become the whole numbers 300 and 5000.
        assertEquals(listOf(80, 300, 5000), listOf(run.getString("title").length, run.getInt("kcal"), run.getInt("distanceM")))
        val heart = run.getJSONObject("hr")
        assertEquals("[[1,25],[7,250],[10,80]]", heart.getJSONArray("samples").toString())
        assertEquals(listOf(117, 251), listOf(heart.getInt("avg"), heart.getInt("max")))
        // The golf type is posted as OTHER_WORKOUT.
        val golf = host.backend.activities.first { it.getString("type") == "OTHER_WORKOUT" }
        // With no active calories, the total of 512.4 gives 512.
        assertEquals(512, golf.getInt("kcal"))
        // With no distance record there is no distanceM, and with no heart samples the hr object
        // has no avg.
        assertFalse(golf.has("distanceM") || golf.getJSONObject("hr").has("avg"))
        // The stage type is passed unchanged as t.
        assertEquals(4, host.backend.sleep[0].getJSONArray("stages").getJSONObject(0).getInt("t"))
        assertTrue(host.status().getLong("lastSentAt") > 0)
    }

    /** Batches of 15 / 40 with first on backfill; changes since the cursor; expired cursor or new type set: backfill. */
    @Test
    fun batchesAndCursor() = AppHost().start().use { host ->
        host.session()
        grant(setOf(EXERCISE, SLEEP))
        val bodies = CopyOnWriteArrayList<String>()
        val target = host.backend.baseUrl()
        // Binds to a free loopback port, records activities/sleep/first from each body, then
        // forwards the body to the backend with the same Authorization header and returns the
        // backend's response.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readAllBytes()
                JSONObject(String(body)).run { bodies += "${getJSONArray("activities").length()}/${getJSONArray("sleep").length()}/${getBoolean("first")}" }
                val c = URL(target + ex.requestURI.path).openConnection() as HttpURLConnection // POST, as doOutput
                c.doOutput = true; c.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                c.outputStream.use { it.write(body) }
                val out = c.inputStream.readAllBytes()
                ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) }
            }
            start()
        }
        // Points uploads at the proxy; the finally block stops it and restores the backend.
        System.setProperty("bf.backend", "http://127.0.0.1:${proxy.address.port}")
        try {
            // 16 sessions an hour apart and 41 sleeps half an hour apart, counting back from T0.
            insert(*Array(16) { exercise("e$it", T0.minusSeconds(3600L * it)) }, *Array(41) { sleep(T0.minusSeconds(1800L * it)) })
            fun pass(vararg want: String) { host.sync(); assertEquals(want.toList(), bodies.toList()); bodies.clear() }
            // The backfill sends exercise in batches of 15 + 1 and then sleep in batches of 40 +
            // 1, every body marked first.
            pass("15/0/true", "1/0/true", "0/40/true", "0/1/true")
            insert(exercise("new", T0.plusSeconds(3600)))
            // After that, the changes since the cursor send only the new session, and not as
            // first.
            pass("1/0/false")
            // With no changes, nothing is posted and sent is false.
            assertFalse(host.sync().resolved!!.getBool("sent")!!)
            assertTrue(bodies.isEmpty())
            // Expiring the changes token stored in prefs forces a backfill, now of 17 sessions as
            // 15 + 2.
            HealthConnectStandIn.expire(host.app.getSharedPreferences("bf_session", 0).getString("changes", null)!!)
            pass("15/0/true", "2/0/true", "0/40/true", "0/1/true")
            // A new set of granted types also backfills, this time exercise only.
            grant(setOf(EXERCISE))
            pass("15/0/true", "2/0/true")
        } finally { proxy.stop(0); System.setProperty("bf.backend", target) }
    }

    /** Rejects: no_token, no_permission, unauthorized on 401, server on 5xx with lastError; a later pass clears it. */
    @Test
    fun syncNowRejects() = AppHost().start().use { host ->
        assertEquals("no_token", host.sync().rejected)
        host.session()
        assertEquals("no_permission", host.sync().rejected)
        grant(setOf(SLEEP))
        insert(sleep(T0))
        // One failing response each: 401 rejects as unauthorized and 503 as server, and lastError
        // starts with the status.
        for ((code, reject) in listOf(401 to "unauthorized", 503 to "server")) {
            host.backend.failNext(code, 1)
            assertEquals(reject, host.sync().rejected)
            assertTrue(host.status().getString("lastError")!!.startsWith("HTTP $code"))
        }
        // The next clean pass uploads the sleep and clears lastError.
        assertEquals(1, host.sync().resolved!!.getInt("sleep"))
        assertNull(host.status().getString("lastError"))
    }
}
