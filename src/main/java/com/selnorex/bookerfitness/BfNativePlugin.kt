/*
 * Bridges the web layer to native Android features through Capacitor calls: Health Connect status,
 * permissions and route upload, the device-token session, attribution and analytics events, system
 * bar colors, external links, haptics, a rest timer backed by alarms and notifications, and
 * background media uploads. Each @PluginMethod reads its arguments from the PluginCall and
 * resolves or rejects it inline, from an activity or permission callback, or from a coroutine on
 * the shared scope. State lives in SharedPreferences: the session store's prefs and secure prefs,
 * "bf_rest" for the running rest, and "bf_upload" for the single upload record written by
 * pickUploadResult and read by uploadStatus and uploadCancel. The scope is cancelled in
 * handleOnDestroy, and handleOnResume starts config fetch and periodic sync only once a bootstrap
 * session exists.
 */
package com.selnorex.bookerfitness

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.HapticFeedbackConstants

import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.records.ExerciseRoute
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import app.health.sync.HttpException
import core.Availability
import app.health.sync.HealthSyncManager
import core.PushRegistration
import app.health.sync.RestNotifications
import app.health.sync.SessionStore
import app.health.sync.ActionRunner
import app.health.sync.PluginActionTask
import app.health.sync.activitySummaryJob
import app.health.sync.fetchConfig
import app.health.sync.notifyHealthSync
import app.health.sync.resolveHealthStatus
import app.health.sync.routeFetchJob
import app.health.sync.syncHealthStatus
import core.UploadApi

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * BfNative — the app's native bridge for the web layer.
 *
 * The device token (`bfw_` prefix) enters only via setDeviceToken and is kept
 * in the store's secure preferences.
 */
@CapacitorPlugin(
    name = "BfNative",
    permissions = [
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
/**
 * The permission aliases in the annotation are the names getPermissionState and
 * requestPermissionForAlias use below; both location permissions are requested together under one
 * alias.
 */
class BfNativePlugin : Plugin() {

    /**
     * Returns at once and hands the call to activitySummaryJob on the background scope, which then owns
     * resolving or rejecting it.
     */
    @PluginMethod
    fun syncNow(call: PluginCall) {
        scope.launch { activitySummaryJob(this@BfNativePlugin, call) }
    }

    @PluginMethod
    fun restTimerStatus(call: PluginCall) {
        // Reports capabilities only, not whether a rest is running: restJson gives the
        // exact-alarm, full-screen and notification flags.
        call.resolve(restJson())
    }

    /**
     * Builds the snapshot that hcStatus and hcPermsResult return; it is a suspend function because
     * reading granted permissions suspends, so callers run it inside scope.launch.
     */
    suspend fun status(): JSObject {
        val avail = HealthConnectClient.getSdkStatus(context)
        // lastSyncAt and lastSentAt default to 0 when never written and lastError to null; battery
        // is true when the app is exempt from battery optimization.
        val result = JSObject()
            .put(
                "sdk",
                when (avail) {
                    HealthConnectClient.SDK_AVAILABLE -> "available"
                    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update"
                    else -> "unavailable"
                },
            )
            .put("lastSyncAt", store.prefs.getLong("lastSync", 0L))
            .put("lastSentAt", store.prefs.getLong("lastSent", 0L))
            .put("lastError", store.prefs.getString("lastError", null))
            .put("battery", context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName))
            .put("notifications", notificationsAllowed())
        if (avail != HealthConnectClient.SDK_AVAILABLE) {
            return result // no permission read when Health Connect is absent or outdated
        }
        // Any failure while reading grants counts as no grants, so the flags below all become
        // false instead of the call failing.
        val granted = runCatching {
            HealthSyncManager(context).client.permissionController.getGrantedPermissions()
        }.getOrDefault(emptySet())
        // 'all' checks every REQUIRED permission except BACKGROUND, so a denied background
        // permission can still leave 'all' true while 'background' reports false.
        result
            .put("exercise", granted.contains(HealthSyncManager.EXERCISE))
            .put("sleep", granted.contains(HealthSyncManager.SLEEP))
            .put("background", granted.contains(HealthSyncManager.BACKGROUND))
            .put("all", granted.containsAll(HealthSyncManager.REQUIRED - HealthSyncManager.BACKGROUND))
        return result
    }

    @PluginMethod
    fun requestHcPermissions(call: PluginCall) {
        // The system request starts only when Health Connect is usable, and the whole REQUIRED set
        // is asked for in one request.
        if (!Availability.healthConnect(context)) { call.reject("unavailable"); return }
        // The result is routed by name to hcPermsResult.
        startActivityForResult(
            call,
            PermissionController.createRequestPermissionResultContract().createIntent(context, HealthSyncManager.REQUIRED),
            "hcPermsResult",
        )
    }
    @ActivityCallback
    fun hcPermsResult(call: PluginCall?, result: ActivityResult) {
        // The grant list in result is not parsed; status is re-read so the reply matches what
        // Health Connect now holds. A null call is skipped.
        scope.launch { syncHealthStatus(this@BfNativePlugin, call) }
    }

    @PluginMethod
    fun hcStatus(call: PluginCall) {
        scope.launch { resolveHealthStatus(call, this@BfNativePlugin) }
    }

    @PluginMethod
    fun requestRoute(call: PluginCall) {
        // A missing hcId rejects with 'hcId' before the availability check runs.
        val hcId = call.getString("hcId") ?: run { call.reject("hcId"); return }
        if (!Availability.healthConnect(context)) { call.reject("unavailable"); return }
        // Argument and availability checks run on the bridge thread; only the route request moves
        // to the background scope.
        scope.launch { routeFetchJob(this@BfNativePlugin, hcId, call) }
    }

    @ActivityCallback
    fun routeResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // parseResult gives null when no route was returned, for example when sharing was
        // declined; that resolves, not rejects, as status 'denied' with zero points.
        val route = ExerciseRouteRequestContract().parseResult(result.resultCode, result.data)
        if (route == null) { call.resolve(JSObject().put("status", "denied").put("points", 0)); return }
        // uploadRoute runs on the Default dispatcher; a missing hcId reaches it as an empty
        // string.
        scope.launch { uploadRoute(call, call.getString("hcId").orEmpty(), route) }
    }

    /**
     * Maps uploadRoute's point count to a status: more than one point is 'ok', so 2 gives 'ok' while
     * 0 or 1 gives 'none'. HttpException 401 rejects as 'unauthorized', any other API code as
     * 'server', and other exceptions as 'error' with the cause attached.
     */
    fun uploadRoute(call: PluginCall, hcId: String, route: ExerciseRoute) {
        try {
            val points = HealthSyncManager(context).uploadRoute(hcId, route)
            call.resolve(JSObject().put("status", if (points > 1) "ok" else "none").put("points", points))
        } catch (e: HttpException) {
            call.reject(if (e.code == 401) "unauthorized" else "server")
        } catch (e: Exception) {
            call.reject("error", e)
        }
    }

    @PluginMethod
    fun setDeviceToken(call: PluginCall) {
        val token = call.getString("token")
        // Only a non-blank token with the bfw_ prefix is accepted; null, blank or other tokens
        // reject with 'token' and leave stored state untouched.
        if (token != null && token.isNotBlank() && token.startsWith("bfw_")) {
            store.securePrefs.edit().putString("token", token).apply()
            // Both edits use apply, which updates the in-memory preferences at once, so the
            // register call and fetchConfig launched next already see the new values before the
            // disk write finishes.
            store.prefs.edit().putString("fcmSent", null).apply()
            PushRegistration.register(context)
            // Setting configFetched here keeps the next handleOnResume from launching a second
            // fetchConfig.
            configFetched = true
            scope.launch { fetchConfig(this@BfNativePlugin) }
            call.resolve()
            return
        }
        call.reject("token")
    }

    @PluginMethod
    fun hasDeviceToken(call: PluginCall) {
        // Presence is judged by store.readBootstrap, not by reading the token key that
        // setDeviceToken writes.
        call.resolve(JSObject().put("has", store.readBootstrap() != null))
    }

    @PluginMethod
    fun clearDeviceToken(call: PluginCall) {
        // Clears the token and every key in the plain prefs (lastSync, lastSent, lastError,
        // fcmSent and the rest); the separate "bf_rest" and "bf_upload" files are not touched.
        store.securePrefs.edit().remove("token").apply()
        store.prefs.edit().clear().apply()
        WorkManager.getInstance(context).cancelUniqueWork("hc-sync")
        // Without a session this device should no longer receive pushes.
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            // The FirebaseApp check comes first because FirebaseMessaging.getInstance needs an
            // initialized default app; any failure is swallowed so the call still resolves.
            runCatching { FirebaseMessaging.getInstance().deleteToken() }
        }
        call.resolve()
    }

    // Installed version and device info for the web layer.
    @PluginMethod
    fun appInfo(call: PluginCall) {
        // Reads the app's own package info with no flags; versionCode is sent in its full long
        // form.
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(
            JSObject()
                .put("versionCode", pkg.longVersionCode)
                .put("versionName", pkg.versionName)
                .put("brand", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("androidVersion", Build.VERSION.RELEASE),
        )
    }

    // AppsFlyer runs natively; the dev key is passed in by the web layer.
    @PluginMethod
    fun afStart(call: PluginCall) {
        val devKey = call.getString("devKey") ?: run { call.reject("devKey"); return }
        val app = context.applicationContext
        val af = AppsFlyerLib.getInstance()
        af.stop(false, app) // re-enables tracking after an earlier stop
        // userId and outOfStore are optional, and a blank outOfStore counts as absent.
        call.getString("userId")?.let { af.setCustomerUserId(it) }
        call.getString("outOfStore")?.ifBlank { null }?.let { af.setOutOfStore(it) }
        // init runs before start with the same dev key; the listener resolves on success and
        // rejects with the library's message on error.
        af.init(devKey, null, app)
        af.start(app, devKey, object : AppsFlyerRequestListener {
            override fun onSuccess() = call.resolve()
            override fun onError(code: Int, message: String) = call.reject(message)
        })
    }

    @PluginMethod
    fun afStop(call: PluginCall) {
        // stop(true) halts tracking until a later afStart calls stop(false).
        AppsFlyerLib.getInstance().stop(true, context.applicationContext)
        call.resolve()
    }

    @PluginMethod
    fun afEvent(call: PluginCall) {
        val name = call.getString("name") ?: run { call.reject("name"); return }
        // Copies props into a plain map for logEvent; keys with no value are skipped and every
        // other value, nested JSON included, goes in unconverted.
        val values = HashMap<String, Any>()
        call.getObject("props")?.let { props ->
            val keys = props.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                props.opt(key)?.let { values[key] = it }
            }
        }
        AppsFlyerLib.getInstance().logEvent(context.applicationContext, name, values)
        call.resolve()
    }

    // Firebase Analytics: collection on/off; off also clears the user id and local data.
    @PluginMethod
    fun fbAnalytics(call: PluginCall) {
        val app = context.applicationContext
        // Only an explicit true enables collection; a missing or false value disables it and wipes
        // local analytics data.
        val enabled = call.getBoolean("enabled") == true
        val userId = call.getString("userId")
        // Without Google services nothing changes and ok is false, so ok reports whether the
        // setting was applied.
        val ok = if (Availability.googleOnDevice(app)) {
            val fa = FirebaseAnalytics.getInstance(app)
            fa.setAnalyticsCollectionEnabled(enabled)
            if (enabled) {
                // A missing or blank userId leaves any user id already set in place.
                userId?.takeIf { it.isNotBlank() }?.let { fa.setUserId(it) }
                fa.setUserProperty("bf_source", "app")
            } else {
                fa.setUserId(null)
                fa.resetAnalyticsData()
            }
            true
        } else {
            false
        }
        call.resolve(JSObject().put("ok", ok))
    }

    @PluginMethod
    fun fbEvent(call: PluginCall) {
        val name = call.getString("name") ?: run { call.reject("name"); return }
        val app = context.applicationContext
        val props = call.getObject("props")
        // Events are dropped, yet still resolved, when Google services are missing, the name is
        // longer than 40 characters, or it starts with firebase_, google_ or ga_.
        if (Availability.googleOnDevice(app) && name.length <= 40 && !name.startsWith("firebase_") && !name.startsWith("google_") && !name.startsWith("ga_")) {
            val bundle = Bundle()
            // Booleans become 1 or 0 longs, ints widen to longs, strings are cut to 100
            // characters, and any other type (nested objects, arrays, JSON null) is left out; e.g.
            // {done: true, note: "abc"} gives done=1L, note="abc".
            props?.keys()?.forEach { key ->
                when (val value = props.opt(key)) {
                    is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                    is Int -> bundle.putLong(key, value.toLong())
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is String -> bundle.putString(key, value.take(100))
                }
            }
            FirebaseAnalytics.getInstance(app).logEvent(name, bundle)
        }
        call.resolve()
    }

    // System bars in the screen's own color; color = CSS hex.
    @PluginMethod
    fun setBars(call: PluginCall) {
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB; anything it throws on, or a
        // missing color, rejects with 'color'.
        val color = runCatching { Color.parseColor(call.getString("color") ?: "") }.getOrNull()
        if (color == null) { call.reject("color"); return }
        // barColor is saved before the UI work is posted, so openExternal can use it even before
        // the runnable has run.
        barColor = color
        activity.runOnUiThread(PluginActionTask(this, color, 1))
        // Resolves before the runnable runs, so it confirms only that the color was accepted.
        call.resolve()
    }

    /**
     * Stays null until setBars has accepted a color, which sends openExternal to its fallback
     * color.
     */
    @Volatile private var barColor: Int? = null // written from the bridge thread, read in openExternal

    @PluginMethod
    fun openExternal(call: PluginCall) {
        val url = call.getString("url") ?: run { call.reject("url"); return }
        val uri = Uri.parse(url)
        // Only https links open; http, custom schemes and strings with no scheme reject with
        // 'url'.
        if (uri.scheme != "https") { call.reject("url"); return }
        // Toolbar color: last bar color, else the app's color resource.
        val color = barColor ?: context.getColor(R.color.brand_primary)
        activity.runOnUiThread {
            // A Custom Tab is tried first; if launching it throws, a plain ACTION_VIEW intent is
            // tried, and a failure there is ignored.
            val opened = runCatching {
                CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(color).build())
                    .setShowTitle(true)
                    .build()
                    .launchUrl(activity, uri)
            }.isSuccess
            if (!opened) {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            }
        }
        // Resolves right away, before either launch runs, so the reply does not tell whether
        // anything opened.
        call.resolve()
    }

    @PluginMethod
    fun haptic(call: PluginCall) {
        // A missing or unknown k gives a keyboard tap. CONFIRM and REJECT need API 30, so older
        // devices use VIRTUAL_KEY and LONG_PRESS; e.g. k = "reject" on API 29 gives LONG_PRESS,
        // the same as "heavy".
        val feedback = when (call.getString("k")) {
            "confirm" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
            "reject" -> if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
            "heavy" -> HapticFeedbackConstants.LONG_PRESS
            else -> HapticFeedbackConstants.KEYBOARD_TAP
        }
        // The feedback runs on the UI thread against the web view; the call resolves without
        // waiting for it.
        activity.runOnUiThread(PluginActionTask(this, feedback, 0))
        call.resolve()
    }

    @PluginMethod
    fun installReferrer(call: PluginCall) {
        // Resolves from the setup callback. The referrer is null on any non-OK response or read
        // failure, and the connection is ended before resolving.
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val referrer = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    runCatching { client.installReferrer.installReferrer }.getOrNull()
                } else {
                    null
                }
                runCatching { client.endConnection() }
                call.resolve(JSObject().put("referrer", referrer))
            }

            // A disconnect does nothing; the call is resolved only from
            // onInstallReferrerSetupFinished.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    @PluginMethod
    fun permStatus(call: PluginCall) {
        call.resolve(permJson())
    }

    @PluginMethod
    fun requestLocation(call: PluginCall) {
        // When already granted, no dialog is shown and the reply has the same shape permDone
        // returns.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            call.resolve(permJson())
            return
        }
        requestPermissionForAlias("location", call, "permDone")
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // Uses notificationsAllowed rather than the alias state, so below Android 13 no request is
        // ever shown.
        if (notificationsAllowed()) {
            call.resolve(permJson())
            return
        }
        requestPermissionForAlias("notifications", call, "permDone")
    }

    @PermissionCallback
    fun permDone(call: PluginCall) {
        // Shared callback for both requests; the reply always carries both permissions, whichever
        // one was requested.
        call.resolve(permJson())
    }

    /**
     * Notifications read 'granted' whenever notificationsAllowed holds, which covers Android below
     * 13 where the alias has no runtime state; otherwise the alias state's string is used, such as
     * 'denied' or 'prompt'.
     */
    private fun permJson(): JSObject = JSObject()
        .put("location", getPermissionState("location").toString())
        .put("notifications", if (notificationsAllowed()) "granted" else getPermissionState("notifications").toString())

    /** Below Android 13 there is no runtime notification permission. */
    private fun notificationsAllowed(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    // ── rest timer ──────────────────

    @PluginMethod
    fun startRestTimer(call: PluginCall) {
        // optDouble returns 0 for a missing or malformed endsAt instead of throwing.
        val endsAt = call.data.optDouble("endsAt", 0.0).toLong()
        // endsAt is epoch milliseconds truncated from a JS number; zero or less, including the
        // missing case, rejects with 'endsAt'.
        if (endsAt <= 0) { call.reject("endsAt"); return }
        val context = context
        // Missing labels fall back to fixed texts; accent, bg and fg stay empty strings when
        // absent and are stored as given.
        val title = call.getString("title") ?: "Descanso"
        val text = call.getString("text") ?: ""
        val doneTitle = call.getString("doneTitle") ?: "Descanso terminado"
        val doneBody = call.getString("doneBody") ?: ""
        val openLabel = call.getString("openLabel") ?: "Abrir"
        val accent = call.getString("accent") ?: ""
        val bg = call.getString("bg") ?: ""
        val fg = call.getString("fg") ?: ""

        // End already passed: just clear any old rest notification.
        if (endsAt <= System.currentTimeMillis()) {
            // An end time already past schedules nothing: the rest notification is cancelled and
            // the capability flags are returned.
            RestNotifications.cancelAll(context)
            call.resolve(restJson())
            return
        }
        // While a rest is still running, keep its original begin.
        val now = System.currentTimeMillis()
        // A rest counts as running while its stored end is still in the future, and then its begin
        // is kept; e.g. begin 1000, end 61000, a new call at 30000 with endsAt 91000 keeps begin
        // 1000 and moves end to 91000.
        val begin = if (RestNotifications.getPrefs(context).getLong("end", 0) > now) {
            context.getSharedPreferences("bf_rest", Context.MODE_PRIVATE).getLong("begin", now)
        } else now
        // SharedPreferences applies clear() before the puts in the same editor, so no key from an
        // earlier rest survives; apply writes to disk in the background.
        context.getSharedPreferences("bf_rest", Context.MODE_PRIVATE)
            .edit().clear()
            .putLong("begin", begin).putLong("end", endsAt)
            .putString("title", title).putString("text", text)
            .putString("doneTitle", doneTitle).putString("doneBody", doneBody)
            .putString("openLabel", openLabel)
            .putString("accent", accent).putString("bg", bg).putString("fg", fg)
            .apply()
        // Channels exist before the alarm or the ticker can post a notification.
        RestNotifications.createChannels(context)

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // A fixed request code and action identify one alarm; with FLAG_UPDATE_CURRENT the same
        // PendingIntent is reused, so setting the alarm again replaces the earlier rest alarm
        // instead of adding a second.
        val pending = PendingIntent.getBroadcast(
            context,
            RestNotifications.REQUEST_ALARM,
            Intent(context, RestAlarmReceiver::class.java).setAction("com.selnorex.bookerfitness.REST_END"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // Exact alarms need a special access on API 31+; otherwise fall back to an inexact one.
            if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending)
            }
        } catch (e: Throwable) {
            // Any failure, such as exact-alarm access being revoked between the check and the
            // call, retries once as an inexact alarm, and a second failure is ignored.
            runCatching { alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending) }
        }
        // Restart the once-a-second notification ticker.
        if (!RestNotifications.tickerRunning && RestNotifications.shouldTick(context)) {
            RestNotifications.stopTicker()
            val tick = Runnable { RestNotifications.tick(context) }
            RestNotifications.tickRunnable = tick
            RestNotifications.mainHandler.postDelayed(tick, 1000L)
        }
        call.resolve(restJson())
    }

    @PluginMethod
    fun cancelRestTimer(call: PluginCall) {
        // Resolves with no body, unlike startRestTimer, which returns the capability flags.
        RestNotifications.cancelAll(context)
        call.resolve()
    }

    // rest status: exact alarms + full-screen (Android 14) are user-revocable

    private fun restJson(): JSObject = JSObject()
        .put(
            "exact",
            Build.VERSION.SDK_INT < 31 ||
                context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms(),
        )
        .put(
            "fullScreen",
            Build.VERSION.SDK_INT < 34 ||
                context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
        )
        .put("notifications", notificationsAllowed())

    @PluginMethod
    fun openExactAlarmSettings(call: PluginCall) {
        // Below API 31 exact alarms need no special access, so nothing opens; a failed launch is
        // ignored and the call resolves either way.
        if (Build.VERSION.SDK_INT >= 31) runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")),
            )
        }
        call.resolve()
    }

    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        val uri = Uri.parse("package:" + context.packageName)
        // The exemption prompt is tried first and, only if that throws, the app's details screen;
        // the call rejects with 'no_activity' only when both fail.
        val opened = runCatching {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri))
        }.isSuccess || runCatching {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
        }.isSuccess
        if (!opened) {
            call.reject("no_activity")
            return
        }
        call.resolve()
    }

    @PluginMethod
    fun openHealthConnect(call: PluginCall) {
        // With Health Connect available its manage-data screen opens; otherwise a market URI opens
        // the store listing so it can be installed or updated.
        val intent = if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            HealthConnectClient.getHealthConnectManageDataIntent(context)
        } else {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"),
            )
        }
        if (runCatching { activity.startActivity(intent) }.isFailure) {
            call.reject("no_activity")
            return
        }
        call.resolve()
    }

    // ── media upload ──────────────────

    @PluginMethod
    fun pickUpload(call: PluginCall) {
        // One upload at a time: while the worker is active, a new pick rejects with 'busy' before
        // any picker opens.
        if (UploadWorker.isActive(context)) {
            call.reject("busy")
            return
        }
        val planId = call.getString("planId")
        val token = call.getString("token")
        // planId and token are only checked here; pickUploadResult reads them again from the same
        // call after the picker returns.
        if (planId != null && planId.isNotBlank() && token != null && token.isNotBlank()) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("image/png", "image/jpeg", "image/webp", "video/mp4", "video/quicktime", "video/webm", "video/x-matroska"),
                )
            startActivityForResult(call, intent, "pickUploadResult")
            return
        }
        call.reject("args")
    }

    @ActivityCallback
    fun pickUploadResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        val data = result.data?.data
        // A cancelled picker or an empty result resolves with started false instead of rejecting.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            call.resolve(JSObject().put("started", false))
            return
        }
        try {
            // A persisted read grant keeps the URI readable beyond this result; providers that do
            // not offer one throw, and that is ignored.
            context.contentResolver.takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
        }
        var name = ""
        var size = 0L
        // Name and size come from the provider's OpenableColumns; a missing column or empty cursor
        // leaves "" and 0, and a size of 0 is rejected below.
        context.contentResolver.query(data, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                    ?.let { cursor.getString(it) } ?: ""
                size = cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }
                    ?.let { cursor.getLong(it) } ?: 0L
            }
        }
        val mime = context.contentResolver.getType(data) ?: ""
        val isVideo = mime.startsWith("video/")
        if (!isVideo && !mime.startsWith("image/")) {
            call.reject("type")
            return
        }
        if (size <= 0L) {
            call.reject("size")
            return
        }
        // 1 GiB for videos, 15 MiB for images.
        if (size > (if (isVideo) 1073741824L else 15728640L)) {
            // e.g. a 20 MiB JPEG (20971520 bytes) rejects as too_big_image, while a 20 MiB MP4
            // passes.
            call.reject(if (isVideo) "too_big_video" else "too_big_image")
            return
        }
        // The upload token is kept in the store, apart from the state JSON that uploadStatus
        // returns to the web layer.
        store.uploadJwt = call.getString("token")
        // The state object is the single record for the upload, saved under key 's' in
        // "bf_upload"; uri is stored here but removed again by uploadStatus.
        val state = JSONObject()
            .put("state", "uploading")
            .put("planId", call.getString("planId"))
            .put("uri", data.toString())
            .put("mime", mime)
            .put("name", name)
            .put("total", size)
            .put("sent", 0)
            .put("pct", 0)
            .put("startedAt", System.currentTimeMillis())
        context.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).edit()
            .putString("s", state.toString()).apply()
        // The work waits for any network, retries with exponential backoff starting at 15 seconds
        // (15, 30, 60 s and so on), and runs expedited when quota allows, otherwise as normal
        // work.
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // REPLACE under the unique name 'bf-upload' cancels any queued upload work of that name.
        WorkManager.getInstance(context).enqueueUniqueWork("bf-upload", ExistingWorkPolicy.REPLACE, request)
        call.resolve(
            JSObject()
                .put("started", true)
                .put("name", name)
                .put("size", size)
                .put("kind", if (isVideo) "video" else "photo"),
        )
    }

    @PluginMethod
    fun uploadCancel(call: PluginCall) {
        // State and token are read before anything is cleared, because both are wiped below but
        // still needed for the server cancel.
        val saved = context.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).getString("s", null)
        val state = saved?.let { runCatching { JSONObject(it) }.getOrNull() }
        val token = store.uploadJwt
        WorkManager.getInstance(context).cancelUniqueWork("bf-upload")
        // Removes the upload notification; a failure is ignored.
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIF_ID) }
        context.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).edit().clear().apply()
        store.uploadJwt = null
        // optString gives "" when the state has no uploadId; without one, or without a token, only
        // the local cancel happens.
        val uploadId = state?.optString("uploadId") ?: ""
        // Tell the server to drop an upload it already started.
        if (uploadId.isNotBlank() && token != null) {
            // The server cancel runs on the background scope after the call may already have
            // resolved; its outcome is not reported.
            scope.launch { UploadApi.cancel(token, uploadId) }
        }
        call.resolve()
    }

    @PluginMethod
    fun uploadClear(call: PluginCall) {
        // Clearing is skipped while an upload is active, so a running upload keeps its state and
        // token; the call resolves either way.
        if (!UploadWorker.isActive(context)) {
            context.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).edit().clear().apply()
            store.uploadJwt = null
        }
        call.resolve()
    }

    @PluginMethod
    fun uploadStatus(call: PluginCall) {
        val saved = context.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).getString("s", null)
        // Missing and unparsable state both read as idle.
        val state = saved?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (state == null) {
            call.resolve(JSObject().put("state", "idle"))
            return
        }
        // Replies with a copy of the saved state, minus uri and uploadId.
        val out = JSObject(state.toString())
        out.remove("uri")
        out.remove("uploadId")
        call.resolve(out)
    }

    // ── sync ──

    val store: SessionStore by lazy { ActionRunner(0, this).invoke() as SessionStore }
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Default dispatcher
     * keeps this work off the bridge thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Allows one fetchConfig per plugin instance; setDeviceToken and handleOnResume set it, and
     * nothing here sets it back to false.
     */
    private var configFetched = false

    public override fun handleOnResume() {
        // Without a bootstrap session, resume starts nothing.
        if (store.readBootstrap() == null) return
        if (!configFetched) {
            configFetched = true
            scope.launch { fetchConfig(this@BfNativePlugin) }
        }
        // At most one foreground sync every 10 minutes.
        if (System.currentTimeMillis() - store.prefs.getLong("lastSync", 0L) >= 600000L && Availability.healthConnect(context)) {
            // e.g. lastSync 0 (never synced) always passes; a sync 540000 ms (9 minutes) ago is
            // skipped, while 600000 ms or more runs notifyHealthSync.
            scope.launch { notifyHealthSync(this@BfNativePlugin) }
        }
    }

    /** Public, so the sync coroutines can send events such as "hcSynced" to the page. */
    public override fun notifyListeners(eventName: String, data: JSObject) = super.notifyListeners(eventName, data)

    public override fun handleOnDestroy() {
        // Cancels every coroutine launched on scope; the scope cannot start new work after this.
        scope.cancel()
    }

    companion object {
        @JvmStatic
        fun lazyInit(plugin: BfNativePlugin): SessionStore = with(plugin) { SessionStore(context) }

        @JvmStatic
        fun runHapticFeedback(plugin: BfNativePlugin, feedback: Int) = with(plugin) {
            bridge.webView.performHapticFeedback(feedback)
        }

        @JvmStatic
        fun runSetBars(plugin: BfNativePlugin, color: Int) = with(plugin) {
            val window = activity.window
            // Both the decor view and the web view take the color, so the areas behind the bars
            // and behind the page match.
            window.decorView.setBackgroundColor(color)
            bridge.webView.setBackgroundColor(color)
            // Light background → dark bar icons.
            val light = ColorUtils.calculateLuminance(color) > 0.5
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = light
            controller.isAppearanceLightNavigationBars = light
        }
    }

}
