/*
 * Tests the media upload flow. pickUpload is answered by answerActivity with a document uri, the
 * chosen file is sent by the unique WorkManager work "bf-upload", and uploadStatus reports the
 * record that work leaves. runUpload drives one attempt at a time through the WorkManager test
 * driver against the host's backend, and startedOnServer builds the server and record state of an
 * interrupted chunked upload. pick has to come before runUpload, which needs exactly one
 * unfinished bf-upload work.
 */
package com.selnorex.bookerfitness

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.health.sync.BackendClient
import app.health.sync.JobStateUpdate
import app.health.sync.SessionStore
import com.getcapacitor.JSObject
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.DocumentsStandIn
import sync.UIJobState
import util.AndroidUtils

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /** pickUpload, answered by the picker with uri. */
    private fun AppHost.pick(uri: Uri?, plan: String = "p1", result: Int = Activity.RESULT_OK): AppHost.Answer {
        // call gives null because pickUpload does not settle until the picker answers;
        // answerActivity then delivers the result and lastAnswer reads the settled answer.
        assertNull(call("pickUpload", JSObject().put("planId", plan).put("token", "jwt"), 200))
        // A null uri sends a null result Intent.
        answerActivity(result, uri?.let { Intent().setData(it) })
        return lastAnswer()!!
    }

    /** One run of "bf-upload"; its state after. */
    private fun AppHost.runUpload(): WorkInfo {
        val wm = WorkManager.getInstance(app)
        // Exactly one unfinished bf-upload work must exist, or single throws, for example after a
        // rejected pick.
        val info = wm.getWorkInfosForUniqueWork("bf-upload").get().single { !it.state.isFinished }
        // The test driver runs constrained work only once its constraints are marked as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
        // Waits up to 30 000 for the work to finish or to return to ENQUEUED with a higher
        // runAttemptCount, meaning this attempt ended in a retry; && binds tighter than ||.
        return waitFor(30_000) {
            wm.getWorkInfoById(info.id).get()!!.takeIf { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > info.runAttemptCount }
        }!!
    }

    private fun AppHost.status() = call("uploadStatus")!!.resolved!!
    /**
     * Name of the first media entry in the plan carried by the status.
     */
    private fun JSONObject.media() = getJSONObject("plan").getJSONArray("media").getJSONObject(0).getString("name")
    private fun AppHost.titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** As an earlier run left it: the server holds chunk 0, the record the uploadId. */
    private fun AppHost.startedOnServer(bytes: ByteArray): String {
        // Starts a chunked upload for plan p1 straight through BackendClient with the same jwt, so
        // the server already holds an upload for clip.mp4.
        val id = BackendClient.request("jwt", "POST", "/api/fitness/plans/p1/media/chunked/init",
            JSONObject().put("fileName", "clip.mp4").put("fileSize", bytes.size).put("mimeType", "video/mp4")).getString("uploadId")
        val put = URL("${backend.baseUrl()}/api/fitness/media/chunked/$id/part/0").openConnection() as HttpURLConnection
        // Only the first 1024 bytes go up as part 0, which needs the backend chunkSize of 1024
        // that each caller sets first, because the backend checks each part's length.
        put.apply { requestMethod = "PUT"; doOutput = true; setRequestProperty("Authorization", "Bearer jwt") }.outputStream.use { it.write(bytes, 0, 1024) }
        assertEquals(200, put.responseCode)
        // Posting RUNNING with this id puts the uploadId into the upload record, which lets the
        // next run resume this upload.
        AndroidUtils.post(app, JobStateUpdate(UIJobState.RUNNING, id))
        return id
    }

    /** Args, picker cancelled, type and size limits, then one upload at a time. */
    @Test
    fun pickChecksTypeAndSize() = AppHost().start().use { host ->
        assertEquals("idle", host.status().getString("state"))
        // Without a token the call is rejected with args.
        assertEquals("args", host.call("pickUpload", JSObject().put("planId", "p1"))!!.rejected)
        // A cancelled picker resolves with started false instead of rejecting.
        assertEquals(false, host.pick(null, result = Activity.RESULT_CANCELED).resolved!!.getBoolean("started"))
        assertEquals("type", host.pick(DocumentsStandIn.add("a.txt", "text/plain", ByteArray(9))).rejected)
        // An empty file is rejected with size.
        assertEquals("size", host.pick(DocumentsStandIn.add("b.jpg", "image/jpeg", ByteArray(0))).rejected)
        // The last argument to add sets the reported size apart from the bytes: 15728641 is
        // rejected for an image, while 15728640 below is accepted.
        assertEquals("too_big_image", host.pick(DocumentsStandIn.add("c.jpg", "image/jpeg", ByteArray(1), 15728641)).rejected)
        assertEquals("too_big_video", host.pick(DocumentsStandIn.add("d.mp4", "video/mp4", ByteArray(1), 1073741825)).rejected)
        val ok = host.pick(DocumentsStandIn.add("e.jpg", "image/jpeg", ByteArray(1), 15728640)).resolved!!
        // The answer reports the picked file: its reported size, kind photo for an image, and its
        // name.
        assertEquals("true 15728640 photo e.jpg", listOf("started", "size", "kind", "name").joinToString(" ") { ok.get(it).toString() })
        // A second pick while one upload runs is rejected with busy at once.
        assertEquals("busy", host.call("pickUpload", JSObject().put("planId", "p1").put("token", "jwt"))!!.rejected)
        host.call("uploadClear")
        // uploadClear does not reset a running upload: the state stays uploading, and the status
        // carries no uri key.
        assertEquals("uploading e.jpg false", host.status().run { "${getString("state")} ${getString("name")} ${has("uri")}" })
    }

    /** A photo in one POST; a video resumes with only the chunks the server lacks; status shows the plan. */
    @Test
    fun uploadsResumeMissingChunksAndStatusShowsDone() = AppHost().start().use { host ->
        host.backend.chunkSize = 1024
        val photo = ByteArray(700) { it.toByte() }
        host.pick(DocumentsStandIn.add("pic.jpg", "image/jpeg", photo), plan = "p2")
        assertEquals(WorkInfo.State.SUCCEEDED, host.runUpload().state)
        assertArrayEquals(photo, host.backend.media["p2"]!!.single())
        assertEquals("pic.jpg", host.status().media())

        val video = ByteArray(3000) { (it * 7).toByte() }
        assertEquals("video", host.pick(DocumentsStandIn.add("clip.mp4", "video/mp4", video)).resolved!!.getString("kind"))
        // Part 0 is on the server before the run, so only parts 1 and 2 may be sent with PUT.
        host.startedOnServer(video)
        val before = host.backend.requests.size
        assertEquals(WorkInfo.State.SUCCEEDED, host.runUpload().state)
        // The id is up-1 because startedOnServer made the first chunked init on this backend.
        assertEquals(listOf(1, 2).map { "PUT /api/fitness/media/chunked/up-1/part/$it" }, host.backend.requests.drop(before).filter { it.startsWith("PUT") })
        assertArrayEquals(video, host.backend.media["p1"]!!.single())
        val status = host.status()
        // A done status shows 100 percent and all 3000 bytes sent, and no longer has an uploadId.
        assertEquals("done 100 3000 false", status.run { "${getString("state")} ${getInt("pct")} ${getLong("sent")} ${has("uploadId")}" })
        assertEquals("clip.mp4", status.media())
        // The upload's jwt is gone from SessionStore once the upload is done.
        assertNull(SessionStore(host.app).uploadJwt)
        assertEquals("Subida lista", host.titles().last())
        host.call("uploadClear")
        assertEquals("idle", host.status().getString("state"))
    }

    /** No token, 401, other 4xx, and 5xx (retried until the seventh run) each fail as the code says. */
    @Test
    fun errorsMapToTheirMessages() = AppHost().start().use { host ->
        val photo = DocumentsStandIn.add("pic.jpg", "image/jpeg", ByteArray(50))
        // Each failure still ends the work as SUCCEEDED; the error goes into the status, the jwt
        // is dropped and a failure notification is posted.
        fun fails(): String {
            assertEquals(WorkInfo.State.SUCCEEDED, host.runUpload().state)
            assertNull(SessionStore(host.app).uploadJwt)
            assertEquals("No se pudo subir", host.titles().last())
            return host.status().getString("error")!!
        }
        host.pick(photo)
        SessionStore(host.app).uploadJwt = null
        assertEquals("Sesión no disponible. Vuelve a intentarlo.", fails())
        host.pick(photo)
        // failNext makes the backend answer its next request with 401 and the error forced.
        host.backend.failNext(401, 1)
        assertEquals("Tu sesión expiró. Abre la app e inténtalo de nuevo.", fails())
        host.pick(photo)
        host.backend.failNext(403, 1)
        // For a 403 the server's error text, forced, becomes the message unchanged.
        assertEquals("forced", fails())
        host.pick(photo)
        // Seven forced 500s: the first six runs end ENQUEUED for a retry and the seventh fails for
        // good with the connection message.
        host.backend.failNext(500, 7)
        repeat(6) { assertEquals(WorkInfo.State.ENQUEUED, host.runUpload().state) }
        assertEquals("uploading", host.status().getString("state"))
        assertEquals("Sin conexión estable. Vuelve a intentarlo.", fails())
    }

    /** uploadCancel stops the work, clears record and token, and has the server drop the upload. */
    @Test
    fun cancelTellsTheServer() = AppHost().start().use { host ->
        host.backend.chunkSize = 1024
        host.pick(DocumentsStandIn.add("clip.mp4", "video/mp4", ByteArray(3000)))
        val id = host.startedOnServer(ByteArray(3000))
        // uploadCancel has the server drop the upload with a DELETE that may arrive later, so
        // waitFor polls for it and the !! fails the test if it never arrives.
        host.call("uploadCancel")
        host.waitFor { host.backend.requests.find { it == "DELETE /api/fitness/media/chunked/$id" } }!!
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("bf-upload").get().single().state)
        assertEquals("idle", host.status().getString("state"))
        assertNull(SessionStore(host.app).uploadJwt)
    }
}
