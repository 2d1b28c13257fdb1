/*
 * Sends a messaging token to the backend once per distinct token, only when a session token
 * exists, and records the last value sent in the session store's preferences.
 */
package app.health.sync

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Registra el token FCM recibido en el backend, una sola vez por token. */
internal suspend fun CoroutineScope.uploadFcmToken(context: Context, token: String) {
    runCatching {
        val store = SessionStore(context.applicationContext)
        val prefs = store.prefs
        val session = store.token
        if (session == null || prefs.getString("fcmSent", null) == token) return@runCatching
        BackendClient.request(session, "POST", "/api/fitness/devices/fcm", JSONObject().put("token", token))
        // If the request throws, this line is skipped and runCatching swallows the error, so a
        // later call with the same token tries again.
        prefs.edit().putString("fcmSent", token).apply()
    }
}
