/*
 * Stand-in for the phone's WebView service-worker controller (host run and tests only): Capacitor's
 * Bridge asks for it, and Robolectric has no WebView provider behind it.
 */
package stubs.host

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException("no WebView provider")
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
