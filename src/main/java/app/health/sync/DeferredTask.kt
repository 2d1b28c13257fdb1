/*
 * Runs one of several small actions, picked by kind, against a single target object so each can be
 * posted as a Runnable. run() casts the target to whatever type that kind expects. The actions
 * include tearing down an animated view, finishing an activity, running a stored action once, and
 * loading an emoji font then notifying its callback. Others dispatch pause and stop lifecycle
 * events, report foreground state over a binder and save queued strings to preferences. Unknown
 * kinds do nothing.
 */
package app.health.sync

import android.animation.Animator
import android.app.ActivityManager
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Parcel
import android.os.RemoteException
import android.os.Trace
import android.util.Log
import android.view.ViewGroup
import android.view.ViewParent
import androidx.activity.l_2
import androidx.activity.p_2
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.emoji2.text.n_2
import androidx.lifecycle.E_2
import androidx.lifecycle.Lifecycle
import com.appsflyer.AFLogger
import com.google.firebase.messaging.F_2
import com.google.firebase.messaging.u_2
import com.nothing.ketchum.GlyphMatrixFrameWithMarquee
import com.selnorex.bookerfitness.RestDoneActivity
import common.ErrorReporter
import core.TypefaceFactory
import eventstore.EventStore
import healthsdk.ForegroundChecker
import metadata.MetadataListReader
import model.EmojiCallback
import prefs.PrefsWriter
import runnables.IndexedRunnable
import scheduling.TaskDispatcher
import typeface.TypefaceCompatHolder
import java.nio.MappedByteBuffer
import java.util.ArrayDeque
import kotlinx.coroutines.Job
import kotlin.jvm.functions.Function1

public class DeferredTask public constructor(
    public val kind: Int,
    public val target: Any?,
) : Runnable {
    public override fun run(): Unit {
        when (kind) {
            0 -> {
                val view: AnimatedView = target as AnimatedView
                // Animators are cancelled before the view is removed. A view whose parent is not a
                // ViewGroup stays attached.
                for (animator: Animator in view.animators) {
                    animator.cancel()
                }
                val parent: ViewParent? = view.getParent()
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            1 -> {
                val activity: RestDoneActivity = target as RestDoneActivity
                activity.finish()
            }
            2 -> {
                val callback: Job? = (target as Job?)
                // A null target is allowed and simply skipped.
                callback?.cancel(null)
            }
            3 -> {
                val dispatcher: l_2 = target as l_2
                // Clearing e after running it makes a second run of this task do nothing.
                dispatcher.e?.run()
                dispatcher.e = null
            }
            4 -> {
                val activity: p_2 = target as p_2
                p_2.a(activity)
            }
            5 -> {
                val config: n_2 = target as n_2
                synchronized(config.d) {
                    // With no callback registered, the font fetch is skipped entirely.
                    if (config.h == null) {
                        return
                    }
                }
                try {
                    val result: FontInfo = config.c()
                    val resultCode: Int = result.resultCode
                    if (resultCode == 2) {
                        synchronized(config.d) {
                        }
                    }
                    // Any result code other than 0, including 2, ends in the catch block and
                    // reaches onFailed.
                    if (resultCode != 0) {
                        throw kotlin.RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // Each Trace.beginSection is paired with an endSection in a finally, so the
                    // sections stay balanced when creation throws.
                    val repo: u_2 = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val fontInfos: Array<FontInfo> = arrayOf(result)
                        Trace.beginSection(TypefaceFactory.traceName("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            TypefaceCompatHolder.factory.createFromFontInfo(config.a, fontInfos, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer: MappedByteBuffer? = ErrorReporter.mapFile(config.a, result.uri)
                        // A null buffer or typeface throws, and the outer catch passes that
                        // failure to onFailed.
                        if (buffer == null || typeface == null) {
                            throw kotlin.RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            u_2(typeface, MetadataListReader.read(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(config.d) {
                        // The callback is read again under config.d and skipped if it is null.
                        val callback: EmojiCallback? = config.h
                        (callback)?.onLoaded(repo)
                    }
                    // config.b() runs on both the success and the failure path, after the callback
                    // has been notified.
                    config.b()
                } catch (t: Throwable) {
                    synchronized(config.d) {
                        val callback: EmojiCallback? = config.h
                        (callback)?.onFailed(t)
                    }
                    config.b()
                }
            }
            6 -> {
                val registry: E_2 = target as E_2
                // ON_PAUSE is dispatched when e is zero, and ON_STOP follows only when d is zero
                // and i is set. For example, e = 0 and d = 0 sends ON_PAUSE, then ON_STOP, and
                // sets n. With e = 1, d = 0 and i false, nothing is sent.
                if (registry.e == 0) {
                    registry.i = true
                    registry.p.e(Lifecycle.Event.ON_PAUSE)
                }
                if ((registry.d == 0) && registry.i) {
                    registry.p.e(Lifecycle.Event.ON_STOP)
                    registry.n = true
                }
            }
            7 -> {
                val function: Function1<*, *> = target as Function1<*, *>
            }
            8 -> {
                persistEntries()
            }
            9 -> {
                val pending: F_2 = target as F_2
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + pending.a.getAction() + " finishing.")
                // After logging the intent's action, pending.b is completed with null so the work
                // counts as finished.
                pending.b.c(null)
            }
            10 -> {
                val frame: GlyphMatrixFrameWithMarquee = target as GlyphMatrixFrameWithMarquee
                GlyphMatrixFrameWithMarquee.a(frame)
            }
            11 -> {
                val service: ForegroundChecker = target as ForegroundChecker
                try {
                    val myMemoryState: ActivityManager.RunningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
                    ActivityManager.getMyMemoryState(myMemoryState)
                    val importance: Int = myMemoryState.importance
                    // An importance of 100, 125 or 200 gives 1, and any other value gives 0. The
                    // int is written after the interface token.
                    val isInForeground: Int = if (importance == 100 || importance == 125 || (importance == 200)) 1 else 0
                    val parcel: Parcel = Parcel.obtain()
                    try {
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetIsInForegroundCallback")
                        parcel.writeInt(isInForeground)
                        service.remote.transact(1, parcel, null, 1)
                    } finally {
                        parcel.recycle()
                    }
                } catch (e: RemoteException) {
                    // A RemoteException is logged and swallowed, so the task still ends normally.
                    Log.e("b", "HealthDataSdkService#getIsInForeground failed: ${e.message}")
                }
            }
            12 -> {
                val dispatcher: TaskDispatcher = target as TaskDispatcher
                (dispatcher.store as EventStore).runSynchronized(IndexedRunnable(15, dispatcher))
            }
            else -> {
            }
        }
    }

    /**
     * Joins the queued entries, each followed by the separator, and commits the result under
     * writer.key. For entries a and b with separator ';', the stored value is 'a;b;'. An empty
     * deque stores an empty string.
     */
    private fun persistEntries() {
        val writer: PrefsWriter = (target as PrefsWriter)
        val entries: ArrayDeque<String> = writer.entries as ArrayDeque<String>
        // Iterating and committing under the deque's monitor means the saved string matches one
        // snapshot of the entries for any code that also locks the deque.
        synchronized(entries) {
            val joined: StringBuilder = StringBuilder()
            for (entry: String in entries) {
                joined.append(entry)
                joined.append(writer.separator as String)
            }
            val prefs: SharedPreferences = (writer.prefs as SharedPreferences)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putString((writer.key as String), joined.toString()).commit()
        }
    }
}
