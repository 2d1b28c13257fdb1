/*
 * Coroutine body that runs BfNativePlugin.uploadRoute once for a plugin call. It reads the call's
 * hcId and passes it with the stored callback. The body returns without suspending.
 */
package app.health.sync;

import com.getcapacitor.PluginCall;
import com.selnorex.bookerfitness.BfNativePlugin;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import androidx.health.connect.client.records.ExerciseRoute;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Coroutine body that calls {@code BfNativePlugin#uploadRoute} with the call's {@code hcId}, or an empty string. */
public final class UploadRouteCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public UploadRouteCoroutine(BfNativePlugin instance, PluginCall call, ExerciseRoute callback,
      Continuation continuation) {
    // Arity 2 matches Function2's scope and continuation parameters.
    super(2, continuation);
    this.plugin = instance;
    this.call = call;
    this.callback = callback;
  }

  public final BfNativePlugin plugin;

  public final ExerciseRoute callback;

  public final PluginCall call;

  @Override
  public final Object invoke(Object obj, Object obj2) {
    CoroutineScope coroutineScope = (CoroutineScope) obj;
    // Each invoke builds a fresh copy through create and runs its body straight away with Unit as
    // the resume value.
    return ((UploadRouteCoroutine) create(coroutineScope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    ExerciseRoute pluginCallback = this.callback;
    PluginCall pluginCall = this.call;
    // The scope argument is ignored, and only plugin, call and callback are copied into the new
    // instance.
    return new UploadRouteCoroutine(this.plugin, pluginCall, pluginCallback, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
    // The resume value goes to throwOnFailure before any plugin work starts.
    ResultKt.throwOnFailure(obj);
    PluginCall pluginCall = this.call;
    String string = pluginCall.getString("hcId");
    // A missing hcId becomes an empty string, so uploadRoute never receives null from here. The
    // method always returns Unit.INSTANCE.
    plugin.uploadRoute(pluginCall, string == null ? "" : string, this.callback);
    return Unit.INSTANCE;
  }
}
