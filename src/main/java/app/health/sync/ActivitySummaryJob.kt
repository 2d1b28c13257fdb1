/*
 * Runs a summary sync and resolves the plugin call with activity, sleep and sent values, mapping
 * each failure type to its own reject code.
 */
package app.health.sync

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.selnorex.bookerfitness.BfNativePlugin

public suspend fun activitySummaryJob(
    plugin: BfNativePlugin,
    call: PluginCall,
) {
    try {
        val summary: SyncSummary = HealthSyncManager(plugin.getContext()).syncHealthData()
        val result: JSObject =
            JSObject().put("activities", summary.activities).put("sleep", summary.sleep).put(
                "sent",
                summary.sent,
            )
        call.resolve(result)
    } catch (e: MissingDeviceTokenException) {
        call.reject("no_token")
    } catch (e: HealthConnectPermissionException) {
        call.reject("no_permission")
    } catch (e: HttpException) {
        plugin.store.recordError(e.message)
        // Status 401 becomes unauthorized, and any other HTTP code, such as 500, becomes server.
        call.reject(if (e.code == 401) "unauthorized" else "server")
    } catch (e: Exception) {
        plugin.store.recordError(e.message)
        call.reject("error", e)
    }
}
