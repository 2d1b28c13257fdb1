/*
 * Resumes the static UploadWorker.upload, keeping three ChunkInfo slots, the upload id, serialized
 * data and receiver between suspensions.
 */
package app.health.sync;

import com.selnorex.bookerfitness.UploadWorker;

import holders.ChunkInfo;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.Serializable;

/** Coroutine continuation for {@code UploadWorker#upload}. */
public final class UploadFileContinuation extends ContinuationImpl {
  public UploadFileContinuation(UploadWorker worker, ContinuationImpl completion) {
    super(completion);
    this.worker = worker;
  }

  public ChunkInfo first;

  public ChunkInfo second;

  public ChunkInfo third;

  public Object input;

  public final UploadWorker worker;

  public String uploadId;

  public int labelBits;

  public Serializable data;

  public UploadWorker receiver;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    this.labelBits |= Integer.MIN_VALUE;
    // The static method receives the stored worker as its first argument, then two nulls and this
    // object.
    return this.worker.upload(this.worker, null, null, this);
  }
}
