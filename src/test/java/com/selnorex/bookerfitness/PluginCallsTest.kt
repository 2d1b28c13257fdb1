package com.selnorex.bookerfitness

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HealthConnectStandIn
import stubs.host.PlayStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PluginCallsTest {
    /**
     * Shortcut that returns only the rejected value. The !! fails the test if the call gives no
     * answer at all.
     */
    private fun AppHost.rejects(method: String, data: JSObject = JSObject()) = call(method, data)!!.rejected

    /** afStart/afStop/afEvent reach the AppsFlyer SDK. */
    @Test
    fun attributionThroughAppsFlyer(): Unit = AppHost().start().use { host ->
        val af = AppsFlyerLib.getInstance()
        // Without devKey the start is rejected with that key's name.
        assertEquals("devKey", host.rejects("afStart", JSObject().put("userId", "u1")))
        // the SDK answers once AppsFlyer's servers do, which the host cannot reach; no reject comes first
        assertNull(host.call("afStart", JSObject().put("devKey", "dk1").put("userId", "u1").put("outOfStore", "galaxy"), 300)?.rejected)
        // The user id and the outOfStore value reach the SDK even though the start call never
        // answers.
        assertEquals("u1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
        assertEquals("galaxy", af.getOutOfStore(host.app))
        assertFalse(af.isStopped)
        // An event without a name is rejected. The same event with a name resolves.
        assertEquals("name", host.rejects("afEvent", JSObject().put("props", JSObject().put("kg", 40))))
        host.call("afEvent", JSObject().put("name", "lift").put("props", JSObject().put("kg", 40)))!!.resolved!!
        host.call("afStop")!!.resolved!!
        assertTrue(af.isStopped)
        // a later start re-enables tracking; a blank outOfStore counts as absent
        host.call("afStart", JSObject().put("devKey", "dk1").put("outOfStore", " "), 300)
        assertFalse(af.isStopped)
        // The blank value leaves the earlier galaxy value in place.
        assertEquals("galaxy", af.getOutOfStore(host.app))
        // Stops tracking again before the host closes.
        host.call("afStop")
    }

    /** Without Google services analytics reports ok false and events are dropped but answered. */
    @Test
    fun analyticsWithoutGoogleServices(): Unit = AppHost().start().use { host ->
        assertEquals(false, host.call("fbAnalytics", JSObject().put("enabled", true).put("userId", "u1"))!!.resolved!!.getBool("ok"))
        // fbEvent without a name is rejected. A named event resolves even though nothing is sent.
        assertEquals("name", host.rejects("fbEvent"))
        host.call("fbEvent", JSObject().put("name", "workout_done").put("props", JSObject().put("done", true)))!!.resolved!!
    }

    /** installReferrer reads the Play Store's referrer; null when the service is missing. */
    @Test
    fun installReferrer(): Unit = AppHost().start().use { host ->
        assertTrue(host.call("installReferrer")!!.resolved!!.isNull("referrer"))
        // the phone's Play Store with its referrer service
        PlayStoreStandIn.install(host.app, "utm_source=ads&utm_campaign=spring")
        assertEquals("utm_source=ads&utm_campaign=spring", host.call("installReferrer")!!.resolved!!.getString("referrer"))
    }

    /** Runtime permissions through Capacitor's aliases; no dialog when already granted. */
    @Test
    fun runtimePermissions(): Unit = AppHost().start().use { host ->
        // the system's permission screen answers the request the page's call started
        fun answerNextRequest(grant: Boolean) = Handler(Looper.getMainLooper()).post { host.answerPermissions(grant) }
        // Joins the two states as location/notifications, for example prompt/prompt before any
        // request.
        fun states(answer: AppHost.Answer?) = answer!!.resolved!!.let { it.getString("location") + "/" + it.getString("notifications") }
        assertEquals("prompt/prompt", states(host.call("permStatus")))
        // The post runs on the main looper after requestLocation below has issued its request, and
        // it answers that request with a denial.
        answerNextRequest(grant = false)
        assertEquals("denied/prompt", states(host.call("requestLocation")))
        // Location asks for both the coarse and the fine permission in one request.
        assertEquals(setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toSet())
        answerNextRequest(grant = true)
        // Notifications are granted, and location keeps the denial from the first request.
        assertEquals("denied/granted", states(host.call("requestNotifications")))
        // Kept so the test can later show that the next two calls start no new request.
        val asked = shadowOf(host.activity).lastRequestedPermission
        // Granting location directly lets the next calls resolve from the current state without a
        // dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("granted/granted", states(host.call("requestLocation")))
        assertEquals("granted/granted", states(host.call("requestNotifications")))
        // Still the same object, so no request was made after the notifications one.
        assertTrue(asked === shadowOf(host.activity).lastRequestedPermission)
    }

    /** The settings screens open; no_activity when nothing can show them. */
    @Test
    fun systemSettingsScreens(): Unit = AppHost().start().use { host ->
        val pkg = Uri.parse("package:com.selnorex.bookerfitness")
        // Requires the call to resolve, then returns and removes the next started intent.
        fun started(method: String): Intent {
            host.call(method)!!.resolved!!
            return shadowOf(host.activity).nextStartedActivity
        }
        // Intents are compared through toUri(0) because Intent has no value equality.
        assertEquals(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg).toUri(0), started("openExactAlarmSettings").toUri(0))
        assertEquals(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg).toUri(0), started("openBatterySettings").toUri(0))
        assertEquals(HealthConnectClient.getHealthConnectManageDataIntent(host.app).toUri(0), started("openHealthConnect").toUri(0))
        // When Health Connect needs an update, openHealthConnect opens the store listing with
        // onboarding as the target instead of the manage-data screen.
        HealthConnectStandIn.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        val store = started("openHealthConnect")
        assertEquals("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding", store.dataString)

        // a phone where no screen answers these intents, then one with only the app details screen
        shadowOf(host.app).checkActivities(true)
        assertEquals("no_activity", host.rejects("openBatterySettings"))
        assertEquals("no_activity", host.rejects("openHealthConnect"))
        // Unlike the two calls above, openExactAlarmSettings still resolves when no screen can
        // show it.
        host.call("openExactAlarmSettings")!!.resolved!!
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        val settings = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        // Registers a settings activity that handles only APPLICATION_DETAILS_SETTINGS for
        // package: URIs.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(host.app.packageManager).addIntentFilterForActivity(settings, IntentFilter(details.action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        // The battery call now falls back to the app details screen.
        assertEquals(details.toUri(0), started("openBatterySettings").toUri(0))
    }
}
