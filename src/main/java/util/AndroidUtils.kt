/*
 * Hands upload events to the app: each one is merged into the JSON record under "s" in the
 * "bf_upload" preferences, so uploadStatus and uploadCancel see the state, uploadId, jobId,
 * progress, speed, plan and error. Nothing is written once the record has been cleared.
 */
package util

import android.content.Context
import app.health.sync.JobStateUpdate
import app.health.sync.MainThreadAction
import app.health.sync.PercentUpdate
import app.health.sync.TransferProgressUpdate
import org.json.JSONObject
import sync.UIJobState

object AndroidUtils {
    @Synchronized
    fun post(ctx: Context, event: Any) {
        val prefs = ctx.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE)
        val record = prefs.getString("s", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        when (event) {
            is JobStateUpdate -> {
                record.put("state", event.state.value)
                when (event.state) {
                    UIJobState.RUNNING -> event.payload?.let { record.put("uploadId", it) }
                    UIJobState.COMPRESSING -> record.put("jobId", event.payload).put("pct", 0)
                    UIJobState.SUCCEEDED -> record.put("plan", event.payload).put("pct", 100)
                    UIJobState.FAILED -> record.put("error", event.payload)
                }
            }
            is TransferProgressUpdate -> record.put("sent", event.sent).put("pct", event.pct).put("speed", event.bitsPerSecond)
            is PercentUpdate -> record.put("pct", event.progress)
            MainThreadAction.CLEAR_SUSPENSION -> record.remove("error")
        }
        prefs.edit().putString("s", record.toString()).commit()
    }
}
