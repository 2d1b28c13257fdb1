/*
 * Reads a session's route and answers the plugin call. A found route is uploaded, a missing or
 * unrecognised result resolves with status none and zero points, and a route error hands off to an
 * activity launch on the UI thread.
 */
package app.health.sync

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.selnorex.bookerfitness.BfNativePlugin
import androidx.health.connect.client.records.ExerciseRouteResult

public suspend fun routeFetchJob(
    plugin: BfNativePlugin,
    sessionId: String,
    call: PluginCall,
) {
    val result: ExerciseRouteResult =
        try {
            HealthSyncManager(plugin.getContext()).readExerciseById(sessionId)
        } catch (e: Exception) {
            call.reject("not_found")
            return
        }
    when (result) {
        is ExerciseRouteResult.Data -> plugin.uploadRoute(call, sessionId, result.exerciseRoute)
        is ExerciseRouteResult.NoData -> call.resolve(JSObject().put("status", "none").put("points", 0))
        is ExerciseRouteResult.ConsentRequired -> plugin.getActivity().runOnUiThread(PluginActionRunnable(plugin, call, sessionId, 0))
        else -> call.resolve(JSObject().put("status", "none").put("points", 0))
    }
}
