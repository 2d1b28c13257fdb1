/*
 * Drives the route request, the background sync worker and the resume handling through an AppHost,
 * which calls plugin methods by name and records their answers, the emitted events and what the
 * local backend received. Each test first opens a device session, then inserts Health Connect
 * records through HealthConnectStandIn and sets its grants or SDK status. Answers that wait on a
 * screen are completed by answering the activity the plugin started. WorkManager runs either
 * through its test driver or by building a SyncWorker directly, and the resume case backdates
 * lastSync in the bf_session prefs to make a sync due.
 */
package com.selnorex.bookerfitness

import android.app.Activity
import android.content.Intent
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.health.sync.HealthSyncManager.Companion.EXERCISE
import app.health.sync.SessionStore
import com.getcapacitor.JSObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HealthConnectStandIn
import android.health.connect.datatypes.ExerciseRoute as PlatformRoute

@RunWith(RobolectricTestRunner::class)
class HealthRouteWorkTest {
    /**
     * Leaving out the id sends no hcId key. A null result means no answer came within waitMs,
     * which is how a request pending on a screen shows.
     */
    private fun AppHost.route(id: String?, waitMs: Long = 10_000) =
        call("requestRoute", JSObject().apply { if (id != null) put("hcId", id) }, waitMs)

    /** A route (Data) is thinned to one point per 4 s and posted; NoData gives none; rejects. */
    @Test
    fun requestRoute() = AppHost().start().use { host ->
        host.session()
        // Six points at 0, 1.5, 3, 4.2, 7 and 8.5 s. Keeping one per 4 s leaves 0, 4.2 and 8.5 s,
        // which are the 3 points that both the answer and the backend report.
        val route = ExerciseRoute(listOf(0, 1500, 3000, 4200, 7000, 8500).map { ExerciseRoute.Location(T0.plusMillis(it.toLong()), 52.0, 13.0 + it / 1e5) })
        // Only ride carries a route, so walk answers status none with 0 points instead of
        // rejecting.
        val (ride, walk) = insert(exercise("ride", T0, route = route), exercise("walk", T0.plusSeconds(3600)))
        assertEquals("hcId", host.route(null)!!.rejected)
        val r = host.route(ride)!!.resolved!!
        assertEquals(listOf("ok", 3, 3), listOf(r.getString("status"), r.getInt("points"), host.backend.routes[ride]))
        assertEquals("{\"status\":\"none\",\"points\":0}", host.route(walk)!!.resolved.toString())
        assertEquals("not_found", host.route("nope")!!.rejected)
        // An SDK status of 1 reads as unavailable, as hcStatus also shows, so even a known session
        // is rejected.
        HealthConnectStandIn.sdkStatus = 1
        assertEquals("unavailable", host.route(ride)!!.rejected)
    }

    /** ConsentRequired launches the route request; routeResult uploads the answer capped at 4000, or resolves denied. */
    @Test
    fun routeConsent() = AppHost().start().use { host ->
        host.session()
        // a session whose route belongs to another app (the constructor taking a route result is library-internal)
        val consent = ExerciseSessionRecord::class.java.constructors.first { it.parameterCount == 12 && it.parameterTypes[10] == ExerciseRouteResult::class.java }
        val (gps) = insert(consent.newInstance(T0, null, T0.plusSeconds(1800), null, Metadata.manualEntry("gps"), 8, null, null, listOf<Any>(), listOf<Any>(),
            ExerciseRouteResult.ConsentRequired(), null) as ExerciseSessionRecord)
        // Consent does not answer within 100 ms. Instead it starts an activity for result, and ask
        // waits for that activity and returns its intent.
        fun ask(): Intent {
            assertNull(host.route(gps, 100))
            host.waitFor { shadowOf(host.activity).peekNextStartedActivityForResult() }
            return shadowOf(host.activity).peekNextStartedActivityForResult().intent
        }
        val asked = ask()
        assertEquals("android.health.connect.action.REQUEST_EXERCISE_ROUTE", asked.action)
        assertEquals(gps, asked.getStringExtra("android.health.connect.extra.SESSION_ID"))
        // 40001 points a second apart: 10001 after thinning, every 3rd and the last kept
        val points = List(40_001) { PlatformRoute.Location.Builder(T0.plusSeconds(it.toLong()), 52.0, 13.0).build() }
        // The answer carries the platform route type in the extra, as the request activity returns
        // it.
        host.answerActivity(Activity.RESULT_OK, Intent().putExtra("android.health.connect.extra.EXERCISE_ROUTE", PlatformRoute(points)))
        assertEquals("{\"status\":\"ok\",\"points\":3335}", host.lastAnswer()!!.resolved.toString())
        // A second request has to start the activity again before it can be cancelled.
        ask()
        // A cancelled answer with no data resolves as denied rather than rejecting.
        host.answerActivity(Activity.RESULT_CANCELED, null)
        assertEquals("{\"status\":\"denied\",\"points\":0}", host.lastAnswer()!!.resolved.toString())
    }

    /** A session enqueues "hc-sync", which syncs when run; results: retry on 5xx or network, failure without permission or token. */
    @Test
    fun syncWorker() = AppHost().start().use { host ->
        host.session()
        val work = WorkManager.getInstance(host.app)
        // Opening the session enqueues the unique work. waitFor polls until it exists.
        val info = host.waitFor { work.getWorkInfosForUniqueWork("hc-sync").get().firstOrNull() }!!
        grant(setOf(EXERCISE))
        insert(exercise("w1", T0))
        // With its constraints met, the test driver runs the enqueued work, which uploads w1. The
        // uploaded hcId ends in the record id after a colon.
        WorkManagerTestInitHelper.getTestDriver(host.app)!!.setAllConstraintsMet(info.id)
        assertEquals("w1", host.waitFor { host.backend.activities.firstOrNull() }!!.getString("hcId").substringAfter(':'))
        // Builds a fresh SyncWorker and runs it outside WorkManager, returning its Result.
        fun run() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(host.app).build().doWork() }
        insert(exercise("w2", T0.plusSeconds(3600)))
        // A single 503 gives retry, and w2 stays unsent until the later successful run.
        host.backend.failNext(503, 1)
        assertEquals(Result.retry(), run())
        // Nothing listens on port 1 of the loopback address, so the connection fails and the run
        // gives retry as for a network error. Later runs read the restored bf.backend.
        System.setProperty("bf.backend", "http://127.0.0.1:1")
        assertEquals(Result.retry(), run())
        System.setProperty("bf.backend", host.backend.baseUrl())
        assertEquals(Result.success(), run())
        // Two activities in all: w1 from the scheduled run and w2 from the successful run.
        assertEquals(2, host.backend.activities.size)
        // Having no grants, and later having no token, each give failure instead of retry.
        grant(emptySet())
        assertEquals(Result.failure(), run())
        grant(setOf(EXERCISE))
        host.call("clearDeviceToken")
        assertEquals(Result.failure(), run())
        // After the token is cleared, the unique work ends up CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(info.id).get()!!.state)
    }

    /** Nothing without a session; then fetchConfig once per plugin and a sync every 10 min, hcSynced only when sent. */
    @Test
    fun handleOnResume() = AppHost().start().use { host ->
        fun resume() = host.controller.pause().resume()
        // Waits 500 ms on a condition that never holds, so pending work can settle.
        fun settle() = host.waitFor(500) { null }
        val prefs = host.app.getSharedPreferences("bf_session", 0)
        fun synced() = host.events.count { it.first == "hcSynced" }
        settle()
        // Without a token, starting the app calls no config on the backend.
        assertEquals(0, host.backend.devices)
        // The token is written straight into the secure prefs instead of going through
        // setDeviceToken, so the next resume is what starts the session's work.
        SessionStore(host.app).securePrefs.edit().putString("token", "bfw_resume").commit()
        grant(setOf(EXERCISE))
        insert(exercise("r1", T0))
        resume()
        assertEquals(1, host.waitFor { host.events.firstOrNull { it.first == "hcSynced" } }!!.second.getInt("activities"))
        val last = prefs.getLong("lastSync", 0)
        // A resume right after a sync neither fetches config again, so devices stays 1, nor moves
        // lastSync.
        resume()
        settle()
        assertEquals(listOf(1L, last), listOf(host.backend.devices.toLong(), prefs.getLong("lastSync", 0)))
        insert(exercise("r2", T0.plusSeconds(3600)))
        // Backdating lastSync by 10 minutes makes the next resume due for a sync, and that sync
        // sends r2.
        prefs.edit().putLong("lastSync", System.currentTimeMillis() - 600_000).commit()
        resume()
        assertNotNull(host.waitFor { synced().takeIf { it == 2 } })
        // The next sync is due again, but there is nothing new to send. lastSync still moves past
        // old, yet no third hcSynced is emitted and config is not fetched again.
        val old = System.currentTimeMillis() - 600_000
        prefs.edit().putLong("lastSync", old).commit()
        resume()
        host.waitFor { prefs.getLong("lastSync", 0).takeIf { it > old } }!!
        settle()
        assertEquals(listOf(2, 1), listOf(synced(), host.backend.devices))
    }
}
