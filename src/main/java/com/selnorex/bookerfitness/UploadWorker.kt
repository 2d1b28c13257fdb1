/*
 * Runs a background upload of one photo or video to a plan, driven by a JSON entry saved under key
 * "s" in the "bf_upload" preferences, then waits for the server's compression job and reports the
 * outcome. doWork parses that entry, fetches the upload token and hands off to upload on the IO
 * dispatcher, mapping every exception to success, retry or a reported failure. Videos go through
 * chunked init, status, part and finish calls, reading the file chunk by chunk through a
 * FileChannel, while photos go as one multipart POST. Progress flows to the app through
 * AndroidUtils.post and to a notification sharing NOTIF_ID with the foreground info, with
 * lastProgressTime throttling both. Every terminal path clears the upload token and replaces the
 * progress notification with a PushNotifier message.
 */
package com.selnorex.bookerfitness

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import push.PushNotifier
import app.health.sync.BackendClient
import app.health.sync.HttpException
import app.health.sync.JobStateUpdate
import app.health.sync.MainThreadAction
import app.health.sync.PercentUpdate
import app.health.sync.SessionStore
import app.health.sync.TransferProgressUpdate
import sync.UIJobState
import app.health.sync.UserFacingException
import util.AndroidUtils
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException

/**
 * Sube en segundo plano una foto o un video a un plan. El video va en TROZOS (nada carga
 * entero en memoria), con REANUDACIÓN por trozo (consulta qué falta y sigue).
 * Muestra una notificación propia con el % y, al terminar, "comprimiendo…" mientras el
 * servidor comprime el video. Los avisos (subida lista / no se pudo subir) salen por
 * PushNotifier. El token de subida se limpia al terminar.
 */
class UploadWorker(private val ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Loads the saved request and maps outcomes so that only HTTP errors outside 4xx and
     * IOException ask WorkManager for a retry; every other error is reported through failure.
     */
    override suspend fun doWork(): Result {
        // A missing entry means nothing is pending, so the work finishes as success.
        val json = ctx.applicationContext.getSharedPreferences("bf_upload", Context.MODE_PRIVATE).getString("s", null)
            ?: return Result.success() // nada pendiente

        // An unparsable entry is also dropped as success rather than retried, since a retry would
        // read the same text again.
        val input = runCatching { JSONObject(json) }.getOrNull() ?: return Result.success()
        // Without an upload token no request can authenticate, so this fails at once instead of
        // retrying.
        val token = SessionStore(ctx).uploadJwt ?: return failure("Sesión no disponible. Vuelve a intentarlo.")

        // Primer plano en modo best-effort: si Android no lo permite, la subida continúa igual.
        runCatching { setForeground(createForegroundInfo(this, input.optString("name"))) }

        return try {
            // upload throws on any failure, so reaching the next line means the whole flow,
            // compression included, completed.
            withContext(Dispatchers.IO) { upload(this@UploadWorker, token, input) }
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so WorkManager sees the cancellation; the catch-all Exception branch below
            // would otherwise turn it into a reported failure. On the JVM the coroutine
            // cancellation type is this same class.
            throw e // cancelación: se re-lanza
        } catch (e: UserFacingException) {
            failure(e.message ?: "Error")
        } catch (e: HttpException) {
            when {
                e.code == 401 -> failure("Tu sesión expiró. Abre la app e inténtalo de nuevo.")
                // For other 4xx responses, the text after the second space of the exception
                // message is parsed as JSON and its "error" field is shown; if that fails or is
                // blank, the raw message is shown instead.
                e.code in 400..499 -> failure(
                    runCatching { JSONObject(e.message!!.substringAfter(" ", "").substringAfter(" ")).optString("error") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: e.message
                        ?: "Error"
                )
                else -> retryOrFail()
            }
        } catch (e: IOException) {
            // Network errors share the same attempt limit as server-side HTTP errors.
            retryOrFail()
        } catch (e: Exception) {
            failure(e.message ?: "Error")
        }
    }

    /**
     * Reads the same saved entry as doWork so the foreground notification carries the file name,
     * falling back to an empty title when nothing valid is saved.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val saved = ctx.applicationContext
            .getSharedPreferences("bf_upload", Context.MODE_PRIVATE)
            .getString("s", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        return createForegroundInfo(this, saved?.optString("name") ?: "")
    }

    /**
     * Asks for a retry while runAttemptCount is 0 to 5, so at most six retries follow the first
     * run and a network error on the seventh run becomes a reported failure. Meanwhile the app is
     * told the job is RUNNING again.
     */
    private fun retryOrFail(): Result =
        if (runAttemptCount < 6) {
            // Sigue pendiente: el trabajo se reintenta.
            AndroidUtils.post(ctx, JobStateUpdate(UIJobState.RUNNING))
            Result.retry()
        } else {
            failure("Sin conexión estable. Vuelve a intentarlo.")
        }

    /**
     * Returns success, not failure, so WorkManager does not retry; the error reaches the user only
     * through the posted FAILED state and the result notification. With uploadJwt cleared, a later
     * run stops at the token check in doWork.
     */
    private fun failure(message: String): Result {
        // Informa el error a la app, limpia el token de subida y avisa.
        AndroidUtils.post(ctx, JobStateUpdate(UIJobState.FAILED, message))
        SessionStore(ctx).uploadJwt = null
        showResultNotification("No se pudo subir", message)
        return Result.success()
    }

    // ---- Subida -----------------------------------------------------------

    suspend fun upload(worker: UploadWorker, token: String, input: JSONObject) {
        // Performs the transfer and the compression wait, throwing on any error so doWork can map
        // it; success is reported here.
        val ctx = worker.ctx
        AndroidUtils.post(ctx, MainThreadAction.CLEAR_SUSPENSION)
        val planId = input.getString("planId")
        val uri = Uri.parse(input.getString("uri"))
        val mime = input.getString("mime")
        val total = input.getLong("total")
        val name = input.optString("name")
        // A saved jobId means the transfer finished in an earlier run, so both upload branches are
        // skipped and only compression is polled.
        val resumeJob = input.optString("jobId").ifBlank { null }

        var jobId = resumeJob
        var donePlan: JSONObject? = null

        if (jobId == null) {
            if (mime.startsWith("video/")) {
                // Recupera el uploadId guardado por si se reinició
                val saved = ctx.applicationContext
                    .getSharedPreferences("bf_upload", Context.MODE_PRIVATE)
                    .getString("s", null)
                    ?.let { runCatching { JSONObject(it) }.getOrNull() }

                // Blank counts as absent; a saved uploadId lets the transfer resume instead of
                // starting over.
                var uploadId = saved?.optString("uploadId")?.ifBlank { null }
                var chunkSize = 0L
                var totalChunks = 0
                var missing: List<Int>? = null

                // Si hay un uploadId guardado, consultarlo; si ya no existe, se crea uno nuevo
                if (uploadId != null) {
                    val status = try {
                        BackendClient.request(token, "GET", "/api/fitness/media/chunked/$uploadId", null)
                    } catch (e: HttpException) {
                        // Only 404 means the server no longer knows this upload; any other status
                        // propagates to doWork's retry or failure mapping.
                        if (e.code == 404) null else throw e
                    }

                    if (status != null) {
                        // El uploadId sigue vivo: reanudar
                        chunkSize = status.getLong("chunkSize")
                        totalChunks = status.getInt("totalChunks")
                        val m = status.getJSONArray("missing")
                        // The server's list of chunk indices it has not received drives the loop
                        // below, so stored chunks are never resent.
                        missing = (0 until m.length()).map { m.getInt(it) }
                    } else {
                        // El servidor devolvió 404: el uploadId expiró o nunca existió → crear uno nuevo
                        uploadId = null
                    }
                }

                if (uploadId == null) {
                    val meta = BackendClient.request(token, "POST", "/api/fitness/plans/$planId/media/chunked/init", JSONObject().put("fileName", name).put("fileSize", total).put("mimeType", mime))
                    uploadId = meta.getString("uploadId")
                    chunkSize = meta.getLong("chunkSize")
                    totalChunks = meta.getInt("totalChunks")
                    // A fresh upload needs every chunk from 0 to totalChunks - 1.
                    missing = (0 until totalChunks).toList()
                    AndroidUtils.post(ctx, JobStateUpdate(UIJobState.RUNNING, uploadId))
                }

                // Bytes already on the server: total minus each missing chunk's size, where only
                // the last chunk can be shorter. Example: total 25, chunkSize 10, totalChunks 3,
                // missing [1, 2] gives sizes 10 and 25 - 20 = 5, so sent starts at 10.
                var sent = total - missing!!.sumOf { idx -> if (idx == totalChunks - 1) total - idx * chunkSize else chunkSize }
                // Holds (time ms, bytes sent) pairs shared by the in-chunk callback and
                // reportUploadProgress, so the speed window spans chunk boundaries.
                val samples = ArrayDeque<Pair<Long, Long>>() // para velocidad en el % de subida
                // Only a null descriptor reaches the elvis below and becomes a user-facing error;
                // the inner block returns Unit, so it never triggers the throw.
                ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    FileInputStream(pfd.fileDescriptor).use { fin ->
                        val ch = fin.channel
                        for (idx in missing) {
                            val pos = idx.toLong() * chunkSize
                            // The last chunk takes whatever remains: with total 25 and chunkSize
                            // 10, chunk 2 starts at 20 and has size 5.
                            val size = if (idx == totalChunks - 1) total - pos else chunkSize
                            // Reintento por trozo: ante un corte de la red se reintenta solo ese trozo.
                            uploadChunk(token, uploadId, idx, ch, pos, size) { n ->
                                val now = sent + n
                                val nowMs = System.currentTimeMillis()
                                // Avisa a lo sumo cada 500 ms (o al llegar al 100 %); la velocidad se
                                // calcula sobre una ventana de ~3 s de muestras.
                                if (nowMs - worker.lastProgressTime >= 500L || now >= total) {
                                    worker.lastProgressTime = nowMs
                                    samples.addLast(nowMs to now)
                                    // Drops samples older than 3 s but keeps at least two, so a
                                    // stall still leaves a baseline to measure against.
                                    while (samples.size > 2 && nowMs - samples.first().first > 3000L) {
                                        samples.removeFirst()
                                    }
                                    val first = samples.first()
                                    val dt = (nowMs - first.first) / 1000.0
                                    // Speed in Mbit/s over the window, withheld until it spans
                                    // more than 0.4 s. Example: 3,000,000 bytes over 2 s gives
                                    // 24,000,000 bits / 1e6 / 2 = 12.
                                    val bitsPerSecond = if (dt > 0.4) ((now - first.second) * 8) / 1e6 / dt else null
                                    // Long division truncates: 333 of 1000 bytes gives 33.
                                    val pct = ((100 * now) / total).toInt()
                                    AndroidUtils.post(ctx, TransferProgressUpdate(now, pct, bitsPerSecond))
                                    worker.updateProgressNotification(pct, "Subiendo video…", name)
                                }
                            }
                            // sent advances by the whole chunk only after uploadChunk returns,
                            // that is, after the server accepted it.
                            sent += size
                            worker.reportUploadProgress(sent, total, samples, name)
                        }
                    }
                } ?: throw UserFacingException("No se pudo leer el archivo")

                // finish turns the stored chunks into a compression job whose id is polled below.
                jobId = BackendClient.request(token, "POST", "/api/fitness/media/chunked/$uploadId/finish", null).getString("jobId")
            } else {
                // Foto: un POST multipart directo, con el cuerpo escrito al flujo de la conexión.
                val bytes =
                    (ctx.contentResolver.openInputStream(uri)
                        ?: throw UserFacingException("No se pudo leer el archivo")).use { it.readBytes() }
                // Boundary shared by the Content-Type header and the body delimiters below, varied
                // per request by the timestamp.
                val boundary = "bfupload" + System.currentTimeMillis()
                // Double quotes are removed because the name sits inside a quoted filename
                // parameter; a blank name becomes "foto".
                val safeName = (name.ifBlank { "foto" }).replace("\"", "")
                // UTF-8 explícito: el charset define la longitud en bytes que se declara abajo.
                val pre = (
                    "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n" +
                        "Content-Type: $mime\r\n\r\n"
                    ).toByteArray(Charsets.UTF_8)
                val post = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                val conn = URL("${BackendClient.baseUrl}/api/fitness/plans/$planId/media")
                    .openConnection() as HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = "POST"
                        connectTimeout = 15_000
                        readTimeout = 60_000
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                        setRequestProperty("X-BF-Client", "app")
                        doOutput = true
                        // The declared length must equal exactly the bytes written below, which is
                        // why pre and post are encoded to bytes first.
                        setFixedLengthStreamingMode(pre.size + bytes.size + post.size)
                    }
                    conn.outputStream.use { os ->
                        os.write(pre)
                        os.write(bytes)
                        os.write(post)
                    }
                    // Reading responseCode completes the request after the body is written.
                    val code = conn.responseCode
                    val text =
                        (if (code >= 400) conn.errorStream else conn.inputStream)
                            ?.bufferedReader()?.use { it.readText() } ?: ""
                    // Only the first 200 characters of the error body go into the exception
                    // message that doWork parses.
                    if (code >= 400) throw HttpException(code, text.take(200))
                    val obj = JSONObject(text)
                    // A blank jobId skips the compression wait, leaving the plan from this
                    // response as the final result.
                    jobId = obj.optString("jobId").ifBlank { null }
                    donePlan = obj.optJSONObject("plan")
                } finally {
                    // Runs on success and on failure, releasing the connection.
                    conn.disconnect()
                }
            }
        }

        // Runs for a fresh jobId and for one resumed from the saved entry; the plan from the
        // finished job replaces any earlier donePlan.
        jobId?.let { jid ->
            AndroidUtils.post(ctx, JobStateUpdate(UIJobState.COMPRESSING, jid))
            worker.updateProgressNotification(0, "Comprimiendo video…", name)
            donePlan = worker.waitForCompression(token, jid, name)
        }

        // Listo: se informa el plan a la app, se limpia el token de subida y se avisa.
        AndroidUtils.post(ctx, JobStateUpdate(UIJobState.SUCCEEDED, donePlan))
        // Clearing the token on success mirrors failure, so no later run reuses it.
        SessionStore(ctx).uploadJwt = null
        worker.showResultNotification("Subida lista", name.ifBlank { "Tu archivo ya está en la galería" })
    }

    /** Consulta el job hasta done/error; actualiza el progreso de compresión. Hasta 30 min.
     *  Devuelve el plan del done. */
    suspend fun waitForCompression(token: String, jobId: String, name: String): JSONObject? {
        // Polls once a second for at most 30 minutes. errors counts consecutive failed polls and
        // resets on any success, and both failure kinds share it: after 25 IOExceptions, one 5xx
        // makes it 26 > 20 and ends the wait.
        val started = System.currentTimeMillis()
        val deadline = started + 30 * 60_000L
        var errors = 0
        while (System.currentTimeMillis() < deadline) {
            // The delay comes before each request, so the first poll is one second after
            // compression starts; it is also where cancellation is observed.
            delay(1_000)
            val job = try {
                BackendClient.request(token, "GET", "/api/fitness/media/upload-jobs/$jobId", null).also { errors = 0 }
            } catch (e: HttpException) {
                // 404 = el job ya no existe: se perdió la compresión.
                if (e.code == 404) throw UserFacingException("La compresión se perdió (el servidor se reinició). Vuelve a subirlo.")
                if (e.code in 400..499) throw e
                if (++errors > 20) throw e
                null
            } catch (e: IOException) {
                if (++errors > 60) throw e
                null
            } ?: continue
            // A failed poll yields null and skips to the next iteration, leaving progress
            // untouched.
            val progress = job.optInt("progress", 0)
            AndroidUtils.post(ctx, PercentUpdate(progress))
            updateProgressNotification(progress, "Comprimiendo video…", name)
            // Any status other than done or error keeps polling.
            when (job.optString("status")) {
                "done" -> return job.optJSONObject("plan")
                "error" -> throw UserFacingException(job.optString("error").ifBlank { "No se pudo comprimir el video" })
            }
        }
        // Reached only when the deadline passes without done or error.
        throw UserFacingException("La compresión tardó demasiado")
    }

    companion object {
        /**
         * Channel id for the progress notification.
         */
        private const val CH_PROGRESS = "bf_upload"

        /** True while the unique work "bf-upload" has a run that has not finished (queued, waiting or running). */
        fun isActive(context: Context): Boolean =
            WorkManager.getInstance(context).getWorkInfosForUniqueWork("bf-upload").get().any { !it.state.isFinished }

        /** Datos de primer plano con la notificación de progreso de la subida. */
        private fun createForegroundInfo(worker: UploadWorker, title: String): ForegroundInfo {
            val notif = worker.buildNotification(0, "Subiendo…", title)
            // From API 29 the three-argument form declares the data-sync foreground service type;
            // older releases take only the id and notification.
            return if (Build.VERSION.SDK_INT >= 29) {
                ForegroundInfo(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(NOTIF_ID, notif)
            }
        }
    }

    /**
     * Publica el progreso de la subida (bytes, % y Mbit/s sobre una ventana de ~3 s) a lo sumo
     * cada 500 ms, o al llegar al total.
     */
    fun reportUploadProgress(
        sent: Long,
        total: Long,
        samples: ArrayDeque<Pair<Long, Long>>,
        name: String,
    ) {
        // Same throttle and window as the per-byte callback in upload, fed with sent after each
        // whole chunk; once sent reaches total the 500 ms check is skipped, so 100 % is always
        // posted.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastProgressTime < 500L && sent < total) return
        lastProgressTime = nowMs
        samples.addLast(nowMs to sent)
        while (samples.size > 2 && nowMs - samples.first().first > 3000L) {
            samples.removeFirst()
        }
        val first = samples.first()
        val dt = (nowMs - first.first) / 1000.0
        val bitsPerSecond = if (dt > 0.4) ((sent - first.second) * 8) / 1e6 / dt else null
        val pct = ((100 * sent) / total).toInt()
        AndroidUtils.post(ctx, TransferProgressUpdate(sent, pct, bitsPerSecond))
        updateProgressNotification(pct, "Subiendo video…", name)
    }

    /**
     * Time of the last published progress, shared by both progress paths so together they post at
     * most every 500 ms; starting at 0 lets the first call pass.
     */
    private var lastProgressTime: Long = 0L

    /** Sube UN trozo con hasta 3 intentos (espera corta entre ellos) ante IOException o
     *  una respuesta de error que no sea 4xx. Un 4xx viene del servidor y no se reintenta. */
    private fun uploadChunk(
        token: String,
        uploadId: String,
        idx: Int,
        ch: FileChannel,
        pos: Long,
        size: Long,
        onProgress: (Long) -> Unit,
    ) {
        // Attempts 0, 1 and 2 each open a new connection; sleeps of 800 ms then 1600 ms follow
        // failed attempts, none after the last. The last 5xx or IOException is thrown once all
        // three fail.
        var lastError: Exception? = null
        repeat(3) { attempt ->
            val conn = URL("${BackendClient.baseUrl}/api/fitness/media/chunked/$uploadId/part/$idx")
                .openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "PUT"
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/octet-stream")
                    setRequestProperty("X-BF-Client", "app")
                    doOutput = true
                    setFixedLengthStreamingMode(size)
                }
                // Seeks the channel on every attempt, so a retry rereads the chunk from its start.
                ch.position(pos)
                val buf = ByteBuffer.allocate(64 * 1024)
                conn.outputStream.use { os ->
                    var written = 0L
                    while (written < size) {
                        buf.clear()
                        // Caps each read at the bytes left in the chunk. Example: size 150000
                        // reads 65536, 65536, then 18928.
                        buf.limit(minOf(buf.capacity().toLong(), size - written).toInt())
                        val n = ch.read(buf)
                        // The file ended before the chunk did; recorded like a network error and
                        // retried.
                        if (n <= 0) throw IOException("Lectura incompleta")
                        os.write(buf.array(), 0, n)
                        written += n
                        // Reports bytes written so far within this chunk.
                        onProgress(written)
                    }
                }
                val code = conn.responseCode
                // Inside the inline repeat, return leaves uploadChunk itself.
                if (code in 200..299) return
                val body = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                val err = HttpException(code, body.take(200))
                if (code in 400..499) throw err
                lastError = err
            } catch (e: HttpException) {
                // Rethrows the 4xx from above so it is not recorded for another attempt.
                throw e
            } catch (e: IOException) {
                lastError = e
            } finally {
                // Runs for every attempt, including the successful return.
                conn.disconnect()
            }
            if (attempt < 2) Thread.sleep(800L * (attempt + 1))
        }
        throw lastError ?: IOException("chunk")
    }

    // ---- Notificaciones ---------------------------------------------------
    // La notificación de "subiendo" (progreso) sale por NotificationManagerCompat y
    // canal propios; el resultado ("subida lista"/error) lo avisa PushNotifier.

    /**
     * Notificación de progreso propia de la subida: usa el mismo id (NOTIF_ID) que la del
     * servicio en primer plano, con el % real y, al terminar, "comprimiendo…".
     */
    private fun buildNotification(progress: Int, title: String, text: String): Notification {
        // The channel is created on first use and checked on every build, so the name and
        // importance set here apply only at creation.
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CH_PROGRESS) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CH_PROGRESS, "Subidas", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Progreso de fotos y videos que subes a una rutina"
                },
            )
        }
        // Low-importance, silent, ongoing notification; alert-once keeps frequent updates from
        // sounding. progress 0 shows an indeterminate bar, used before any percent is known and
        // when compression starts.
        val b =
            NotificationCompat.Builder(ctx, CH_PROGRESS)
                .setSmallIcon(R.drawable.ic_upload_notif)
                .setColor(ctx.getColor(R.color.upload_accent))
                .setContentTitle(title)
                .setContentText(text.ifBlank { "Mi App" })
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setProgress(100, progress, progress == 0) // indeterminada al inicio
        val open =
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; UPDATE_CURRENT
        // refreshes the existing intent on each rebuild.
        b.setContentIntent(
            PendingIntent.getActivity(
                ctx,
                4217,
                open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        return b.build()
    }

    private fun updateProgressNotification(progress: Int, title: String, text: String) {
        // Posting errors are ignored so a notification problem never aborts the transfer; reusing
        // NOTIF_ID replaces the foreground notification rather than adding a second one.
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, buildNotification(progress, title, text)) }
    }

    // Avisos de resultado ("Subida lista" / "No se pudo subir"): los emite PushNotifier.
    private fun showResultNotification(title: String, text: String) {
        // Primero se quita la notificación de progreso, para que no quede junto al aviso final.
        runCatching { NotificationManagerCompat.from(ctx).cancel(NOTIF_ID) }
        // The result message points to the /fitness destination.
        PushNotifier.send(ctx, title, text, destination = "/fitness")
    }
}

/** Id de la notificación de progreso (y del servicio en primer plano). */
internal const val NOTIF_ID = 4217
