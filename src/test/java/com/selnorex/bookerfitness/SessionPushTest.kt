/*
 * Drives the device-session side of the bridge and the Firebase messaging service under
 * Robolectric. It checks results through SharedPreferences files, the unique WorkManager work
 * "hc-sync", posted notifications and the request log of the host's backend. Each test builds its
 * own AppHost, and the private helpers only read state.
 */
package com.selnorex.bookerfitness

import android.app.NotificationManager
import android.content.Intent
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.health.sync.SessionStore
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class SessionPushTest {
    /**
     * JSObject.getBoolean gives a nullable Boolean, hence the comparisons with true and false.
     */
    private fun AppHost.has() = call("hasDeviceToken")!!.resolved!!.getBoolean("has")
    /**
     * States of every WorkInfo under the unique name hc-sync, blocking on the future; the list is
     * empty when that work was never enqueued.
     */
    private fun AppHost.hcSync() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hc-sync").get().map { it.state }
    /**
     * Counts FCM token posts by exact method and path in the backend's request log, which records
     * each request before any forced failure, so failed posts count too.
     */
    private fun AppHost.fcmPosts() = backend.requests.count { it == "POST /api/fitness/devices/fcm" }
    private fun AppHost.prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Token rules, readBootstrap after set and clear, fetchConfig → "hc-sync", clear keeps bf_rest/bf_upload. */
    @Test
    fun deviceSessionSetAndClear() = AppHost().apply {
        // An unreadable "bf_secure" file is deleted and created again (ActionRunner kind 3).
        prefs("bf_secure").edit().putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "zz").commit()
    }.start().use { host ->
        host.prefs("bf_session").edit().putString("fcmSent", "old").commit()
        // A missing, a blank and an abc_1 token are all rejected with the token code, where
        // bfw_dev1 below is accepted.
        for (data in listOf(JSObject(), JSObject().put("token", "  "), JSObject().put("token", "abc_1"))) {
            assertEquals("token", host.call("setDeviceToken", data)!!.rejected)
        }
        assertEquals(false, host.has())
        // Rejected calls leave the earlier fcmSent mark in place and register no device.
        assertEquals("old", host.prefs("bf_session").getString("fcmSent", null))
        assertEquals(0, host.backend.devices)

        assertNull(host.call("setDeviceToken", JSObject().put("token", "bfw_dev1"))!!.rejected)
        assertEquals(true, host.has())
        assertEquals("bfw_dev1", SessionStore(host.app).token)
        // Accepting a token stores it in SessionStore and drops the fcmSent mark.
        assertNull(host.prefs("bf_session").getString("fcmSent", null))
        // waitFor polls until the list is non-empty, because the work can appear later than the
        // call returns.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), host.waitFor { host.hcSync().takeIf { it.isNotEmpty() } })
        assertEquals(1, host.backend.devices)

        // Keys are put into bf_session, bf_rest and bf_upload so the clear can be shown to empty
        // only bf_session.
        host.prefs("bf_session").edit().putLong("lastSync", 5L).putString("lastError", "x").commit()
        host.prefs("bf_rest").edit().putLong("endAt", 9L).commit()
        host.prefs("bf_upload").edit().putString("state", "done").commit()
        assertNull(host.call("clearDeviceToken")!!.rejected)
        assertEquals(false, host.has())
        assertTrue(host.prefs("bf_session").all.isEmpty())
        assertEquals(9L, host.prefs("bf_rest").getLong("endAt", 0L))
        assertEquals("done", host.prefs("bf_upload").getString("state", null))
        // The single CANCELLED entry shows that hc-sync is cancelled, not removed from the
        // unique-work list.
        assertEquals(listOf(WorkInfo.State.CANCELLED), host.hcSync())
    }

    /** A new token is posted only with a session, once per distinct token; a failed post is retried. */
    @Test
    fun newTokenUploadedOncePerToken() = AppHost().start().use { host ->
        val service = Robolectric.buildService(BfMessagingService::class.java).create().get()
        service.onNewToken("fcm1")
        // With no session token the FCM token is not posted, so waitFor(500) runs out and gives
        // null.
        assertNull(host.waitFor(500) { host.fcmPosts().takeIf { it > 0 } })

        host.call("setDeviceToken", JSObject().put("token", "bfw_dev1"))
        service.onNewToken("fcm1")
        // Waits until fcmSent is written, which marks the post as done.
        host.waitFor { host.prefs("bf_session").getString("fcmSent", null) }
        service.onNewToken("fcm1")
        // The 500 ms wait only gives a second post time to happen; the count must still be one.
        host.waitFor(500) { host.fcmPosts().takeIf { it > 1 } }
        assertEquals(1, host.fcmPosts())

        // The next request answers 500, so the first fcm2 post is logged but not stored; the
        // repeated onNewToken retries, giving three posts in all and fcm1, fcm2 in the backend.
        host.backend.failNext(500, 1)
        service.onNewToken("fcm2")
        host.waitFor { host.fcmPosts().takeIf { it == 2 } }
        service.onNewToken("fcm2")
        assertEquals("fcm2", host.waitFor { host.prefs("bf_session").getString("fcmSent", null)?.takeIf { it == "fcm2" } })
        assertEquals(3, host.fcmPosts())
        assertEquals(listOf("fcm1", "fcm2"), host.backend.fcmTokens)
    }

    /** A message becomes a notification on its own channel whose tap opens MainActivity at its destination. */
    @Test
    fun messageNotificationOpensDestination() = AppHost().start().use { host ->
        val service = Robolectric.buildService(BfMessagingService::class.java).create().get()
        // A data message with title, body and destination keys.
        service.onMessageReceived(
            RemoteMessage.Builder("x").addData("title", "Plan").addData("body", "Nuevo plan").addData("destination", "/fitness/plan/7").build(),
        )
        val mgr = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        val posted = mgr.allNotifications.single()
        assertNotEquals(4217, mgr.activeNotifications.single().id)
        assertNotEquals("bf_upload", posted.channelId)
        assertEquals("Plan", shadowOf(posted).contentTitle)
        // savedIntent is the Intent the tap's PendingIntent was created with, so it can be
        // replayed to start or reach the activity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // A fresh MainActivity started with the tap loads appUrl joined with the destination;
        // trimEnd keeps the expected URL to a single slash.
        Robolectric.buildActivity(MainActivity::class.java, Intent(tap)).setup().use { opened ->
            val bridge = opened.get().bridge
            assertEquals(bridge.appUrl.trimEnd('/') + "/fitness/plan/7", shadowOf(bridge.webView).lastLoadedUrl)
        }
        // The running screen gets the tap through onNewIntent.
        host.controller.newIntent(Intent(tap))
        assertEquals(host.bridge.appUrl.trimEnd('/') + "/fitness/plan/7", shadowOf(host.bridge.webView).lastLoadedUrl)
    }
}
