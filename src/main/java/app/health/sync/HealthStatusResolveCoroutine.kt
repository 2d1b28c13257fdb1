package app.health.sync

import com.getcapacitor.PluginCall
import com.selnorex.bookerfitness.BfNativePlugin
import kotlinx.coroutines.CoroutineScope

/** Resuelve la llamada con el estado de permisos. */
internal suspend fun CoroutineScope.resolveHealthStatus(call: PluginCall, plugin: BfNativePlugin): Unit =
    call.resolve(plugin.status())
