/*
 * Runs one of several unrelated zero-argument actions chosen by kind, casts target to the type
 * that action needs and returns the result as Any?. Kinds 0 to 4 pick fixed branches and every
 * other value falls to the last branch, so a target of the wrong type fails with a
 * ClassCastException.
 */
package app.health.sync

import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import com.selnorex.bookerfitness.BfNativePlugin
import com.selnorex.bookerfitness.MainActivity

class ActionRunner(private val kind: Int, private val target: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> BfNativePlugin.lazyInit(target as BfNativePlugin)
            1 -> (target as HealthSyncManager).run {
                val context = app
                val status = androidx.health.connect.client.HealthConnectClient.getSdkStatus(context)
                // Statuses 1 and 2 abort with different exceptions, and any other value goes on to
                // the call chosen by API level.
                if (status == 1) {
                    throw UnsupportedOperationException("SDK version too low or running in a profile")
                }
                if (status == 2) {
                    throw IllegalStateException("Service not available")
                }
                if (Build.VERSION.SDK_INT >= 34) androidx.health.connect.client.impl.HealthConnectClientUpsideDownImpl(context) else androidx.health.connect.client.HealthConnectClient.getOrCreate(context)
            }
            2 -> (target as MainActivity).run {
                // Frecuencia de refresco más alta entre los modos con la resolución actual (60 Hz si no hay)
                val currentDisplay = if (Build.VERSION.SDK_INT >= 30) display else windowManager.defaultDisplay
                if (currentDisplay != null) {
                    val mode = currentDisplay.mode
                    currentDisplay.supportedModes
                        .filter { it.physicalWidth == mode.physicalWidth && it.physicalHeight == mode.physicalHeight }
                        .maxOfOrNull { it.refreshRate } ?: 60f
                } else {
                    60f
                }
            }
            3 -> (target as SessionStore).run {
                // Opening is tried once; if it fails, the "bf_secure" file is deleted and a second
                // attempt is made, and any exception from that attempt reaches the caller.
                val result = runCatching { createSecurePrefs() }
                if (result.exceptionOrNull() != null) {
                    // Si no se pueden abrir las preferencias cifradas, se borran y se crean de nuevo.
                    context.deleteSharedPreferences("bf_secure")
                    createSecurePrefs()
                } else {
                    result.getOrThrow()
                }
            }
            4 -> (target as W0.q_2).run {
                // Ningún id propio puede figurar entre los prerrequisitos
                var hasCycles = false
                val allIds = HashSet<String>()
                allIds.addAll(s)
                val allPrerequisites = W0.q_2.G(this@run)
                // The loop stops at the first id from s that also appears among the prerequisites,
                // and the continuation is then rejected.
                for (id in allIds) {
                    if (allPrerequisites.contains(id)) {
                        hasCycles = true
                        break
                    }
                }

                if (hasCycles) {
                    throw IllegalStateException("WorkContinuation has cycles ($this)")
                }

                allIds.removeAll(s)

                val workManagerImpl = o
                val workDatabase = workManagerImpl.c
                workDatabase.c()
                // k() runs in finally, so it always follows c() even when a call throws, while p()
                // is reached only when both calls return; the returned boolean decides whether
                // scheduling runs afterwards.
                val needsScheduling = try {
                    o2.b_2.f(workDatabase, workManagerImpl.b, this@run)
                    val enqueued = f1.a_2.a(this@run)
                    workDatabase.p()
                    enqueued
                } finally {
                    workDatabase.k()
                }

                if (needsScheduling) {
                    W0.j_2.b(
                        workManagerImpl.b,
                        workManagerImpl.c,
                        workManagerImpl.e,
                    )
                }
                Unit
            }
            else -> (target as W0.t_2).run {
                val context = a
                val api = Build.VERSION.SDK_INT

                // On API 34 and above, an extra cancelAll runs before the JobScheduler pass.
                if (api >= 34) {
                    Z0.a_2.b(context).cancelAll()
                }

                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

                // Cancel all pending jobs from the system JobScheduler
                val jobs = Z0.c_2.d(context, jobScheduler)
                // A null or empty job list skips the loop; otherwise each listed job is cancelled
                // by its id.
                if (!jobs.isNullOrEmpty()) {
                    for (jobInfo in jobs) {
                        Z0.c_2.b(jobScheduler, jobInfo.id)
                    }
                }

                // Runs the DAO's prepared statement inside a transaction
                val workDatabase = c
                val workSpecDao = workDatabase.u()
                val daoDatabase = workSpecDao.a_3
                daoDatabase.b()
                val mStmt = workSpecDao.m
                val stmt = mStmt.a()
                // The outer finally returns stmt to mStmt even when c() or the body throws, and
                // the inner finally pairs k() with c().
                try {
                    daoDatabase.c()
                    try {
                        stmt.a()
                        daoDatabase.p()
                    } finally {
                        daoDatabase.k()
                    }
                } finally {
                    mStmt.i(stmt)
                }

                // Reached only when the statement and its transaction complete without throwing.
                W0.j_2.b(
                    b,
                    workDatabase,
                    e,
                )
                Unit
            }
        }
    }
}
