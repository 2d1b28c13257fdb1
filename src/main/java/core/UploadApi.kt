/*
 * Upload calls the plugin makes itself, outside UploadWorker.
 */
package core

import app.health.sync.BackendClient

object UploadApi {
    /** Asks the server to drop a chunked upload it started; the outcome is not reported. */
    fun cancel(token: String, uploadId: String) {
        runCatching { BackendClient.request(token, "DELETE", "/api/fitness/media/chunked/$uploadId", null) }
    }
}
