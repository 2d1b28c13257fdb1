package com.selnorex.bookerfitness

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.getcapacitor.WebViewListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import stubs.backend.BackendServer
import stubs.host.HealthConnectStandIn
import stubs.host.SoftwareKeyStore

/**
 * The host's part for tests and the host run: the phone's stand-ins, the backend stand-in, BfApp and
 * MainActivity with the real Capacitor bridge, and the page's calls to BfNative through it.
 */
class AppHost : AutoCloseable {
    /** What a plugin call answered: the resolved data, or the reject code. */
    class Answer(val resolved: JSObject?, val rejected: String?) {
        override fun toString() = if (rejected != null) "reject $rejected" else "resolve $resolved"
    }

    val app = RuntimeEnvironment.getApplication()
    val backend: BackendServer = BackendServer().start()
    val events = ArrayList<Pair<String, JSObject>>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    private val answers = HashMap<String, Answer>()
    private var nextId = 0
    private lateinit var handler: MessageHandler

    init {
        System.setProperty("bf.backend", backend.baseUrl())
        SoftwareKeyStore.install()
        HealthConnectStandIn.reset()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "140.0.7339.0"
        })
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Starts MainActivity as the launcher does and listens to the plugin's events. */
    fun start(): AppHost {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                synchronized(answers) {
                    if (call.callbackId.startsWith("event-")) {
                        events += call.callbackId.removePrefix("event-") to JSObject(success.toString())
                    } else {
                        answers[call.callbackId] = if (error != null) Answer(null, JSObject(error.toString()).getString("message")) else Answer(JSObject(success?.toString() ?: "{}"), null)
                    }
                }
            }
        }
        for (event in listOf("hcSynced")) {
            bridge.getPlugin("BfNative").invoke("addListener", PluginCall(handler, "BfNative", "event-$event", "addListener", JSObject().put("eventName", event)))
        }
        return this
    }

    /** Calls a BfNative method as the page does and waits for its answer (null if none comes). */
    fun call(method: String, data: JSObject = JSObject(), waitMs: Long = 10_000): Answer? {
        val id = "call-${nextId++}"
        bridge.getPlugin("BfNative").invoke(method, PluginCall(handler, "BfNative", id, method, data))
        return waitFor(waitMs) { synchronized(answers) { answers.remove(id) } }
    }

    /** The answer to the latest call that did not answer at once (after answerActivity, say); null if none comes. */
    fun lastAnswer(waitMs: Long = 10_000): Answer? {
        val id = "call-${nextId - 1}"
        return waitFor(waitMs) { synchronized(answers) { answers.remove(id) } }
    }

    /** Runs the main looper until check gives a value or the time is up. */
    fun <T> waitFor(waitMs: Long = 10_000, check: () -> T?): T? {
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            if (System.currentTimeMillis() > deadline) return null
            Thread.sleep(10)
        }
    }

    /** The screen the app asked for with startActivityForResult, answered as the system would. */
    fun answerActivity(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity was started for a result")
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /** The runtime permission screen answers the latest request: it grants or denies what was asked and passes the results back. */
    fun answerPermissions(grant: Boolean): Intent {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        return answerActivity(Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    }

    /** Capacitor's client reports the page loaded; it does so at progress 100, which Robolectric's WebView never reaches. */
    fun pageLoaded() {
        val listeners = Bridge::class.java.getDeclaredMethod("getWebViewListeners").apply { isAccessible = true }.invoke(bridge) as List<*>
        listeners.forEach { (it as WebViewListener).onPageLoaded(bridge.webView) }
    }

    override fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        backend.stop()
    }
}
