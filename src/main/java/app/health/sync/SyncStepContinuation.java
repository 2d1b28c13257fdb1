/*
 * Keeps a suspended readRecordsPaged call's records, repository, cursor and owner, and resumes it
 * through owner2, which is fixed at construction.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.ArrayList;

import records.Cursor;
import repository.Repository;

/** Coroutine continuation for {@code HealthSyncManager#readRecordsPaged}. */
public final class SyncStepContinuation extends ContinuationImpl {
  public SyncStepContinuation(HealthSyncManager owner, ContinuationImpl completion) {
    super(completion);
    this.owner2 = owner;
  }

  public final HealthSyncManager owner2;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Only the sign bit is set, so 3 becomes 0x80000003. The call back into readRecordsPaged
    // passes nulls plus this object.
    labelBits |= Integer.MIN_VALUE;
    return owner2.readRecordsPaged(null, null, this);
  }

  public int labelBits;

  public ArrayList records;

  public Object input;

  public HealthSyncManager owner;

  public Repository repository;

  public Cursor cursor;
}
