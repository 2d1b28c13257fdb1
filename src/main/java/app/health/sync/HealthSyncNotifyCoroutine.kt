/*
 * Syncs health data, then emits hcSynced with the activities and sleep values only when the
 * summary reports that data was sent; any failure yields a null summary and no event.
 */
package app.health.sync

import com.getcapacitor.JSObject
import com.selnorex.bookerfitness.BfNativePlugin
import kotlinx.coroutines.CoroutineScope

/** Sincroniza los datos de salud y, si se enviaron, avisa al webview con `hcSynced`. */
internal suspend fun CoroutineScope.notifyHealthSync(plugin: BfNativePlugin) {
    val summary = runCatching {
        HealthSyncManager(plugin.context).syncHealthData()
    }.getOrNull()
    if (summary?.sent == true) {
        plugin.notifyListeners("hcSynced", JSObject().put("activities", summary.activities).put("sleep", summary.sleep))
    }
}
