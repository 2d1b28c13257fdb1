/*
 * Connects an attribution request listener to a plugin call and resolves the call on both success
 * and error, with the message under "error" on failure, so the caller never sees a rejection.
 */
package app.health.sync

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class AttributionCallback(private val call: PluginCall) : AppsFlyerRequestListener {
    override fun onSuccess() {
        call.resolve()
    }

    override fun onError(code: Int, msg: String) {
        call.resolve(JSObject().put("error", msg))
    }
}
