/*
 * Resumes SyncWorker.doWork through the worker fixed at construction. The receiver field holds
 * state across suspensions.
 */
package app.health.sync;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.selnorex.bookerfitness.SyncWorker;

/** Coroutine continuation for resuming {@code SyncWorker#doWork()} across sync suspensions. */
public final class SyncWorkerContinuation extends ContinuationImpl {
  public SyncWorkerContinuation(SyncWorker worker, ContinuationImpl completion) {
    super(completion);
    this.worker = worker;
  }

  public final SyncWorker worker;

  public int labelBits;

  public Object input;

  public SyncWorker receiver;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Sets the sign bit and keeps the low bits, then re-enters doWork with this object and returns
    // its result.
    this.labelBits |= Integer.MIN_VALUE;
    return this.worker.doWork(this);
  }
}
