/*
 * Runs a device sync for the plugin's context, and runCatching swallows any exception so the
 * caller never sees a failure.
 */
package app.health.sync

import com.selnorex.bookerfitness.BfNativePlugin
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchConfig(plugin: BfNativePlugin) {
    runCatching {
        BackendClient.syncDevice(plugin.context)
    }
}
