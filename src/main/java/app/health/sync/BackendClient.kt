/*
 * JSON requests to the app's backend. The base URL is the system property "bf.backend", by
 * default the app's own host. Every request carries the bearer token; an answer of 400 or more
 * throws HttpException with the first 200 characters of its body.
 */
package app.health.sync

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.selnorex.bookerfitness.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object BackendClient {
    val baseUrl: String get() = System.getProperty("bf.backend") ?: "https://uploads.example"

    @JvmStatic
    fun request(token: String, method: String, path: String, body: JSONObject?): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-BF-Client", "app")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code >= 400) throw HttpException(code, text.take(200))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Tells the backend about this device, then keeps the periodic background sync "hc-sync"
     * enqueued while the session lasts.
     */
    suspend fun syncDevice(context: Context) {
        val store = SessionStore(context)
        val token = store.readBootstrap() ?: return
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        withContext(Dispatchers.IO) {
            request(
                token,
                "POST",
                "/api/fitness/devices/config",
                JSONObject().put("platform", "android").put("model", Build.MODEL)
                    .put("androidVersion", Build.VERSION.RELEASE).put("appVersion", info.versionName),
            )
        }
        val work = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("hc-sync", ExistingPeriodicWorkPolicy.KEEP, work)
    }
}
