/*
 * Resumes a suspended BfNativePlugin.status call, keeping the JSObject result between suspensions.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.Continuation;

import com.getcapacitor.JSObject;
import com.selnorex.bookerfitness.BfNativePlugin;

/** Coroutine continuation for {@code BfNativePlugin#status}. */
public final class PluginStatusContinuation extends ContinuationImpl {
  public PluginStatusContinuation(BfNativePlugin plugin, Continuation completion) {
    super(completion);
    this.plugin = plugin;
  }

  public final BfNativePlugin plugin;

  public Object input;

  public JSObject result;

  public int labelBits;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Sets the sign bit and keeps the low bits, then re-enters status with this object and returns
    // its result unchanged.
    this.labelBits |= Integer.MIN_VALUE;
    return this.plugin.status(this);
  }
}
