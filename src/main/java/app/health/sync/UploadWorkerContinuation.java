/*
 * Resumes UploadWorker.doWork, keeping the JSON object, path and receiver across suspensions.
 */
package app.health.sync;

import com.selnorex.bookerfitness.UploadWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import org.json.JSONObject;

/** Coroutine continuation for resuming {@code UploadWorker#doWork()} across upload suspensions. */
public final class UploadWorkerContinuation extends ContinuationImpl {
  public UploadWorkerContinuation(UploadWorker worker, ContinuationImpl completion) {
    super(completion);
    this.worker = worker;
  }

  public JSONObject json;

  public String path;

  public Object input;

  public final UploadWorker worker;

  public int labelBits;

  public UploadWorker receiver;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    // Only the sign bit is added. doWork then runs again with this object as its continuation.
    this.labelBits |= Integer.MIN_VALUE;
    return this.worker.doWork(this);
  }
}
