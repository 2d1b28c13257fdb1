/*
 * Coroutine body that runs BfNativePlugin.uploadRoute once for a plugin call. It reads the call's
 * hcId and passes it with the stored callback. The body returns without suspending.
 */
package app.health.sync;

import com.getcapacitor.PluginCall;
import com.selnorex.bookerfitness.BfNativePlugin;

import continuations.Continuation;
import intrinsics.CoroutineSingletons;
import coroutines.SuspendLambda;
import base.ErrorReporter;
import bridge.PluginCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import scopes.CoroutineScope;

/** Coroutine body that calls {@code BfNativePlugin#uploadRoute} with the call's {@code hcId}, or an empty string. */
public final class UploadRouteCoroutine extends SuspendLambda implements Function2 {
  public UploadRouteCoroutine(BfNativePlugin instance, PluginCall call, PluginCallback callback,
      Continuation continuation) {
    // Arity 2 matches Function2's scope and continuation parameters.
    super(2, continuation);
    this.plugin = instance;
    this.call = call;
    this.callback = callback;
  }

  public final BfNativePlugin plugin;

  public final PluginCallback callback;

  public final PluginCall call;

  @Override
  public final Object invoke(Object obj, Object obj2) {
    CoroutineScope coroutineScope = (CoroutineScope) obj;
    // Each invoke builds a fresh copy through create and runs its body straight away with Unit as
    // the resume value.
    return ((UploadRouteCoroutine) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Continuation continuation, Object obj) {
    PluginCallback pluginCallback = this.callback;
    PluginCall pluginCall = this.call;
    // The scope argument is ignored, and only plugin, call and callback are copied into the new
    // instance.
    return new UploadRouteCoroutine(this.plugin, pluginCall, pluginCallback, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
    // The resume value goes to throwOnFailure before any plugin work starts.
    ErrorReporter.throwOnFailure(obj);
    PluginCall pluginCall = this.call;
    String string = pluginCall.getString("hcId");
    // A missing hcId becomes an empty string, so uploadRoute never receives null from here. The
    // method always returns Unit.INSTANCE.
    plugin.uploadRoute(pluginCall, string == null ? "" : string, this.callback);
    return Unit.INSTANCE;
  }
}
