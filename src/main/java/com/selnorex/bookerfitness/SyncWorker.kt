/*
 * The periodic background health sync ("hc-sync"): one syncHealthData pass. Without a device
 * token or permission the work stops; a server error (5xx) or a network error retries.
 */
package com.selnorex.bookerfitness

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.health.sync.HealthConnectPermissionException
import app.health.sync.HealthSyncManager
import app.health.sync.HttpException
import app.health.sync.MissingDeviceTokenException
import app.health.sync.SessionStore
import java.io.IOException

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        HealthSyncManager(applicationContext).syncHealthData()
        Result.success()
    } catch (e: MissingDeviceTokenException) {
        Result.failure()
    } catch (e: HealthConnectPermissionException) {
        Result.failure()
    } catch (e: HttpException) {
        SessionStore(applicationContext).recordError(e.message)
        if (e.code >= 500) Result.retry() else Result.failure()
    } catch (e: IOException) {
        SessionStore(applicationContext).recordError(e.message)
        Result.retry()
    }
}
