/*
 * Coroutine body that runs BfNativePlugin.uploadRoute once for a plugin call. It reads the call's
 * hcId and passes it with the stored route. The body returns without suspending.
 */
package app.health.sync;

import com.getcapacitor.PluginCall;
import com.selnorex.bookerfitness.BfNativePlugin;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.ResultKt;
import androidx.health.connect.client.records.ExerciseRoute;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Coroutine body that calls {@code BfNativePlugin#uploadRoute} with the call's {@code hcId}, or an empty string. */
public final class UploadRouteCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public UploadRouteCoroutine(BfNativePlugin instance, PluginCall call, ExerciseRoute route,
      Continuation continuation) {
    // Arity 2 matches Function2's scope and continuation parameters.
    super(2, continuation);
    this.plugin = instance;
    this.call = call;
    this.route = route;
  }

  public final BfNativePlugin plugin;

  public final ExerciseRoute route;

  public final PluginCall call;

  @Override
  public final Object invoke(Object obj, Object obj2) {
    // Each invoke builds a fresh copy through create and runs its body straight away with Unit as
    // the resume value.
    return ((UploadRouteCoroutine) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    // The scope argument is ignored, and only plugin, call and route are copied into the new
    // instance.
    return new UploadRouteCoroutine(this.plugin, this.call, this.route, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    // The resume value goes to throwOnFailure before any plugin work starts.
    ResultKt.throwOnFailure(obj);
    String string = this.call.getString("hcId");
    // A missing hcId becomes an empty string, so uploadRoute never receives null from here. The
    // method always returns Unit.INSTANCE.
    plugin.uploadRoute(this.call, string == null ? "" : string, this.route);
    return Unit.INSTANCE;
  }
}
