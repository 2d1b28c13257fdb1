/*
 * Holds a suspended buildExerciseJson call's state so it can be resumed later. The owner is fixed
 * when the object is built. The flags, step slots and startTime are public fields, free for the
 * resumed call to read and write.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONException;

/**
 * Coroutine continuation for {@code HealthSyncManager#buildExerciseJson}.
 *
 * <p>The member fields keep the suspended call's local state; {@code labelBits}/{@code input} drive
 * the resumable state machine.
 */
public final class ExchangeContinuation extends ContinuationImpl {
  public ExchangeContinuation(HealthSyncManager owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  public final HealthSyncManager owner;

  /** Resumes {@code HealthSyncManager#buildExerciseJson} and returns its result. */
  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Sets the sign bit and keeps the low bits, so 2 becomes 0x80000002. It then re-enters
    // buildExerciseJson with null arguments and this object, and returns its result unchanged.
    labelBits |= Integer.MIN_VALUE;
    return owner.buildExerciseJson(null, null, this);
  }

  public int labelBits;

  public boolean flagZero;

  public boolean flagOne;

  public boolean flagTwo;

  public Object input;

  public Object stepZero;

  public Object stepOne;

  public Object stepTwo;

  public long startTime;
}
