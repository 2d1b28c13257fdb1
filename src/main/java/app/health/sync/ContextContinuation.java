/*
 * Resumes a suspended BackendClient.syncDevice call, keeping the service and Android context
 * between suspensions.
 */
package app.health.sync;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.IOException;

import org.json.JSONException;

/** Coroutine continuation for {@code BackendClient#syncDevice}. */
public final class ContextContinuation extends ContinuationImpl {
  public ContextContinuation(BackendClient owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  public final BackendClient owner;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    labelBits |= Integer.MIN_VALUE;
    // The sign bit is added, syncDevice is re-entered with null and this object, and its HTTP, IO
    // and JSON exceptions pass through.
    return owner.syncDevice(null, this);
  }

  public BackendClient service;

  public Object input;

  public Context context;

  public int labelBits;
}
