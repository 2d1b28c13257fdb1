/*
 * The device session: the plain preferences "bf_session" (lastSync, lastSent, lastError, fcmSent,
 * the change cursor) and the encrypted preferences "bf_secure", which hold the "bfw_" device token
 * and the upload token. The encrypted file is opened once per store, through ActionRunner kind 3.
 */
package app.health.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(ctx: Context) {
    val context: Context = ctx.applicationContext
    val prefs: SharedPreferences = context.getSharedPreferences("bf_session", Context.MODE_PRIVATE)
    val securePrefs: SharedPreferences by lazy { ActionRunner(3, this).invoke() as SharedPreferences }

    fun createSecurePrefs(): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "bf_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The device token that setDeviceToken stored. */
    val token: String? get() = securePrefs.getString("token", null)

    var lastError: String?
        get() = prefs.getString("lastError", null)
        set(value) = prefs.edit().putString("lastError", value).apply()

    fun recordError(message: String?) {
        lastError = message
    }

    /** The session, when a valid device token is stored; null otherwise. */
    fun readBootstrap(): String? = token?.takeIf { it.isNotBlank() && it.startsWith("bfw_") }

    /** The token of the running media upload, kept apart from the "bf_upload" record. */
    var uploadJwt: String?
        get() = securePrefs.getString("uploadJwt", null)
        set(value) = securePrefs.edit().putString("uploadJwt", value).apply()
}
