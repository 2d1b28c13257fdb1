/*
 * Runs one of many unrelated actions, picked by an integer kind, so that a single Runnable type
 * can be posted to executors, UI threads or handlers. The three Any? fields carry the objects each
 * kind needs, and run() casts them back. If a kind is paired with the wrong field types, the
 * ClassCastException appears only when run() executes. The actions include launching an activity
 * for a plugin call, completing a future's Completer from a block, finishing a work execution and
 * notifying listeners, and loading an emoji font on an executor. Others cancel work by name,
 * dispatch a transport event and send a saved permission token over a binder.
 */
package app.health.sync

import action.BackgroundAction
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import androidx.emoji2.text.i_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.emoji2.text.o_2
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.work.WorkerParameters
import androidx.work.impl.ExecutionListener
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkGenerationalId
import com.appsflyer.internal.AFa1zSDK
import com.appsflyer.internal.AFc1dSDK
import com.appsflyer.internal.AFi1iSDK
import com.appsflyer.internal.AFj1zSDK
import com.getcapacitor.PluginCall
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.backends.TransportBackend
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.EnhancedIntentService
import com.selnorex.bookerfitness.BfNativePlugin
import common.ErrorReporter
import concurrent.FutureHolder
import core.WorkerRunner
import eventstore.EventStore
import fontload.FontProviderHolder
import healthsdk.DataSdkStub
import healthsdk.PermissionTokenStore
import model.EmojiCallback
import model.ExecutorHolder
import model.WorkSpecDao
import sqlite.SqlStatement
import transport.EventDispatcher
import androidx.work.impl.model.generationalId
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger
import kotlin.jvm.functions.Function0

/**
 * What each field holds depends on kind: target is the object acted on, argument is a call,
 * callback or context, and extra is a third value such as a session id, a block or an event
 * payload.
 */
public class PluginActionRunnable public constructor(
    public val target: Any?,
    public val argument: Any?,
    public val extra: Any?,
    public val kind: Int,
) : Runnable {
    /**
     * Puts the String into extra and the argument into the second slot, so callers can pass
     * the string before the argument.
     */
    public constructor(target: Any?, value: String, argument: Any?, kind: Int) : this(target, argument, value, kind)

    /**
     * Packs a cancellation flag, a callback and a zero-argument block for kind 2, which runs the
     * block and reports its return value.
     */
    public constructor(cancelled: AtomicBoolean, callback: CallbackToFutureAdapter.Completer<Any?>, block: Function0<*>) : this(cancelled, callback, block, 2)

    /**
     * Places the dispatcher in target, the context in argument and the payload in extra,
     * which are the casts kind 12 makes, and keeps the callback that kind 12 tells the outcome.
     */
    public constructor(
        dispatcher: EventDispatcher,
        transportContext: TransportContext,
        callback: TransportScheduleCallback,
        payload: EventInternal,
    ) : this(dispatcher, transportContext, payload, 12) {
        scheduleCallback = callback
    }

    private var scheduleCallback: TransportScheduleCallback? = null

    public override fun run(): Unit {
        // Every branch casts the fields to the types its caller supplied. A kind with no branch of
        // its own falls into else and is handled as the permission-token case.
        when (kind) {
            0 -> {
                // The contract itself delegates by device API level: the platform contract at 34 and above,
                // the Health Connect app contract below.
                val factory: ExerciseRouteRequestContract = if (Build.VERSION.SDK_INT >= 34) {
                    ExerciseRouteRequestContract()
                } else {
                    ExerciseRouteRequestContract()
                }
                val plugin: BfNativePlugin = target as BfNativePlugin
                val sessionId: String = extra as String
                // An empty id throws IllegalArgumentException here, before any intent is built or
                // activity started.
                require(sessionId.isNotEmpty()) { "Session identifier can't be empty" }
                val launched: Intent = factory.createIntent(plugin.getContext(), sessionId)
                val call: PluginCall = argument as PluginCall
                // The activity result is delivered to the plugin method named routeResult together
                // with this call.
                plugin.startActivityForResult(call, launched, "routeResult")
            }
            1 -> {
                val callback: CallbackToFutureAdapter.Completer<Any?> = argument as CallbackToFutureAdapter.Completer<Any?>
                val action: BackgroundAction = extra as BackgroundAction
                // When the shared flag is already true, the action is skipped and nothing is
                // written to the callback.
                if ((!(target as AtomicBoolean).get())) {
                    try {
                        action.invoke()
                        // The action returns no value, so success is signalled with null. Any
                        // Throwable, errors included, goes to setException instead.
                        callback.set(null)
                    } catch (ex: Throwable) {
                        callback.setException(ex)
                    }
                }
            }
            2 -> {
                val callback: CallbackToFutureAdapter.Completer<Any?> = argument as CallbackToFutureAdapter.Completer<Any?>
                val supplier: Function0<*> = extra as Function0<*>
                // Uses the same cancellation check as kind 1, but the block's return value becomes
                // the callback's result.
                if ((!(target as AtomicBoolean).get())) {
                    try {
                        val result: Any? = supplier.invoke()
                        callback.set(result)
                    } catch (ex: Throwable) {
                        callback.setException(ex)
                    }
                }
            }
            3 -> {
                val wr: WorkerRunner = target as WorkerRunner
                val future: FutureHolder = argument as FutureHolder
                val execution: WorkerWrapper = extra as WorkerWrapper
                var needsScheduling: Boolean
                // An interrupted or failed wait on the future is treated as true, so listeners are
                // then told reschedule = true.
                try {
                    needsScheduling = future.future.get() as Boolean
                } catch (e: InterruptedException) {
                    needsScheduling = true
                } catch (e: ExecutionException) {
                    needsScheduling = true
                }
                synchronized(wr.lock) {
                    val spec: WorkGenerationalId = execution.workSpec.generationalId()
                    val workSpecId: String = spec.workSpecId
                    // This is an identity check: the entry is removed only if it is still this
                    // execution, so a newer execution registered under the same id stays in place.
                    if (wr.findExecution(workSpecId) === execution) {
                        wr.removeExecution(workSpecId)
                    }
                    androidx.work.Logger.get().debug(WorkerRunner.TAG, WorkerRunner::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + needsScheduling)
                    // Listeners are called while wr.lock is held, after the removal. A listener
                    // that blocks also blocks every other user of that lock.
                    for (listener: ExecutionListener in wr.listeners) {
                        listener.onExecuted(spec, needsScheduling)
                    }
                }
            }
            // Forwards the start token and the execution request to startWork on the holder's
            // runner.
            4 -> {
                val holder: ExecutorHolder = target as ExecutorHolder
                val request: StartStopToken = argument as StartStopToken
                val executionRequest: WorkerParameters.RuntimeExtras = extra as WorkerParameters.RuntimeExtras
                (holder.runner as WorkerRunner).startWork(request, executionRequest)
            }
            5 -> {
                val holder: FontProviderHolder = target as FontProviderHolder
                val resultCallback: EmojiCallback = argument as EmojiCallback
                val executor: ThreadPoolExecutor = extra as ThreadPoolExecutor
                try {
                    // A null result means no font configuration could be created. The throw below
                    // is caught by this same try and reported through onFailed.
                    val provider: o_2? = ErrorReporter.createFontConfig(holder.context)
                    if (provider == null) {
                        throw kotlin.RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val loader: androidx.emoji2.text.n_2 = (provider.a as androidx.emoji2.text.n_2)
                    // loader.f is written while holding loader.d, the same lock DeferredTask kind
                    // 5 takes before reading the loader's callback.
                    synchronized(loader.d) {
                        loader.f = executor
                    }
                    // The i_2 wrapper pairs the result callback with the executor before it is
                    // handed to provider.a.a.
                    val loaderCallback: i_2 = i_2(resultCallback, executor)
                    provider.a.a(loaderCallback)
                } catch (t: Throwable) {
                    // On any failure, the callback receives the Throwable first, and then the
                    // executor is shut down.
                    resultCallback.onFailed(t)
                    executor.shutdown()
                }
            }
            // Kinds 6 through 9 only unpack their fields and pass them to a static method on the
            // target's class.
            6 -> {
                val sdk: AFa1zSDK = target as AFa1zSDK
                val context: Context = argument as Context
                val intent: Intent = extra as Intent
            }
            7 -> {
                val sdk: AFc1dSDK = target as AFc1dSDK
                val t: Throwable = argument as Throwable
                val message: String = extra as String
                AFc1dSDK.a(sdk, t, message)
            }
            8 -> {
                val sdk: AFj1zSDK = target as AFj1zSDK
                val event: AFi1iSDK = argument as AFi1iSDK
                val r: Runnable = extra as Runnable
            }
            9 -> {
                val webView: MockCordovaWebViewImpl = target as MockCordovaWebViewImpl
                val script: String = extra as String
                val callback: ValueCallback<*> = argument as ValueCallback<*>
                (webView.view as android.webkit.WebView).evaluateJavascript(script, callback as ValueCallback<String>)
            }
            10 -> {
                val intent: Intent = argument as Intent
                val completion: TaskCompletionSource<Any?> = extra as TaskCompletionSource<Any?>
                val service: EnhancedIntentService = target as EnhancedIntentService
                // setResult(null) runs in finally, so the completion is signalled even when
                // handleIntent throws. The exception still propagates out of run().
                try {
                    service.handleIntent(intent)
                } finally {
                    completion.setResult(null)
                }
            }
            11 -> {
                val dao: WorkSpecDao = WorkSpecDao(target as WorkDatabase)
                // Selects the ids of work specs linked to the given name whose state is not 2, 3
                // or 5. The single placeholder is bound to the name from extra.
                val statement: SqlStatement = SqlStatement.acquire(1, "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)")
                statement.bindString(1, extra as String)
                val db: WorkDatabase = dao.database
                db.assertNotSuspendingTransaction()
                val cursor: Cursor = ErrorReporter.query(db, statement)
                // All rows are read, the cursor is closed and the statement released before any
                // cancellation starts, so no cancel runs while the query is open.
                val ids: MutableList<String> = try {
                    // The list is presized to the row count. With no matching rows it stays empty
                    // and nothing is cancelled.
                    val found: MutableList<String> = ArrayList(cursor.count)
                    while (cursor.moveToNext()) {
                        found.add(cursor.getString(0))
                    }
                    found
                } finally {
                    cursor.close()
                    statement.release()
                }
                for (id: String in ids) {
                    // Each id is cancelled separately through the WorkManagerImpl passed as
                    // argument.
                    EmojiCallback.cancelById(argument as WorkManagerImpl, id)
                }
            }
            12 -> {
                val tc: TransportContext = (argument as TransportContext)
                val backendName: String = tc.backendName
                val payload: EventInternal = (extra as EventInternal)
                val dispatcher: EventDispatcher = (target as EventDispatcher)
                val log: Logger = EventDispatcher.LOGGER
                try {
                    // The backend is looked up by the context's backend name. An unregistered name
                    // logs a warning and is reported to the callback, and the event goes no further.
                    val factory: TransportBackend? = dispatcher.backendRegistry.get(backendName)
                    if (factory == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        log.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The payload is decorated first, and the store write then runs inside
                        // runSynchronized on the dispatcher's guard.
                        val decorated: EventInternal = factory.decorate(payload)
                        (dispatcher.guard as EventStore).runSynchronized(com.google.firebase.messaging.n_2(dispatcher, tc, decorated, 1))
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any exception from the lookup, the decoration or the store is logged and passed
                    // to the callback, not rethrown, so run() returns normally.
                    log.warning("Error scheduling event ${e.message}")
                    scheduleCallback?.onSchedule(e)
                }
            }
            else -> {
                // Every kind not listed above lands here: the token is saved first, and the remote
                // service is contacted after that.
                val service: DataSdkStub = argument as DataSdkStub
                val store: PermissionTokenStore = target as PermissionTokenStore
                val prefs = store.context.getSharedPreferences("PermissionTokenManager.healthdata", 0)
                // commit() writes synchronously, so the token is persisted before the binder call
                // is made.
                prefs.edit().putString("token", extra as String).commit()
                try {
                    // The parcel carries only the interface token, and it is recycled in finally
                    // even if transact throws.
                    val parcel: Parcel = Parcel.obtain()
                    try {
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.ISetPermissionTokenCallback")
                        service.remote.transact(1, parcel, null, 1)
                    } finally {
                        parcel.recycle()
                    }
                } catch (e: RemoteException) {
                    // A RemoteException is logged and swallowed, and the token stays saved in
                    // preferences.
                    Log.e("b", "HealthDataSdkService#setPermissionToken failed: ${e.message}")
                }
            }
        }
    }
}
