/*
 * Resumes a suspended readExerciseById call, keeping only the resume value and labelBits.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.os.RemoteException;

/** Coroutine continuation for {@code HealthSyncManager#readExerciseById}. */
public final class TokenContinuation extends ContinuationImpl {
  public TokenContinuation(HealthSyncManager owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  public final HealthSyncManager owner;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Sets the sign bit with the low bits unchanged, then re-enters readExerciseById with a null
    // argument and this object.
    labelBits |= Integer.MIN_VALUE;
    return owner.readExerciseById(null, this);
  }

  public int labelBits;

  public Object input;
}
