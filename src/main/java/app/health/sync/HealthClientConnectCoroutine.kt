/*
 * Runs a device sync for the plugin's context, and runCatching swallows any exception so the
 * caller never sees a failure.
 */
package app.health.sync

import com.selnorex.bookerfitness.BfNativePlugin
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.connectHealthClient(plugin: BfNativePlugin) {
    runCatching {
        val context = plugin.context
        BackendClient.syncDevice(context)
    }
}
