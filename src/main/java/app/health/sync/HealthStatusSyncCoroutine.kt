/*
 * Resolves the optional plugin call with the permission status before syncing, so the caller does
 * not wait for the sync. The sync runs only if exercise or sleep is granted, and optBoolean treats
 * a missing key as false.
 */
package app.health.sync

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.selnorex.bookerfitness.BfNativePlugin
import kotlinx.coroutines.CoroutineScope

/**
 * Resuelve la llamada con el estado de permisos y, si hay alguno concedido, sincroniza
 * los datos de salud y emite `hcSynced`.
 */
internal suspend fun CoroutineScope.syncHealthStatus(plugin: BfNativePlugin, call: PluginCall?) {
    val status = plugin.status()
    call?.resolve(status)
    val granted = status.optBoolean("exercise") || status.optBoolean("sleep")
    if (!granted) return

    val summary = runCatching {
        HealthSyncManager(plugin.context).syncHealthData()
    }.getOrNull()
    // Unlike notifyHealthSync, the event fires for any non-null summary, whether or not data was
    // sent.
    if (summary != null) {
        plugin.notifyListeners("hcSynced", JSObject().put("activities", summary.activities).put("sleep", summary.sleep))
    }
}
