/*
 * Resumes waitForCompression through the worker fixed at construction. Public fields carry the
 * upload id, source, size, MIME type, path and receiver across suspensions.
 */
package app.health.sync;

import com.selnorex.bookerfitness.UploadWorker;

import holders.UploadSource;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.IOException;

import org.json.JSONException;

/** Coroutine continuation for {@code UploadWorker#waitForCompression}. */
public final class CompressionWaitContinuation extends ContinuationImpl {
  public CompressionWaitContinuation(UploadWorker worker, ContinuationImpl completion) {
    super(completion);
    this.worker = worker;
  }

  public String path;

  public Object input;

  public final UploadWorker worker;

  public String uploadId;

  public UploadSource source;

  public int labelBits;

  public long size;

  public String mime;

  public UploadWorker receiver;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.input = obj;
    this.labelBits |= Integer.MIN_VALUE;
    // Sets the sign bit, so 4 becomes 0x80000004. It re-enters waitForCompression with three nulls
    // and this object and propagates the declared upload, HTTP, IO and JSON exceptions.
    return this.worker.waitForCompression(null, null, null, this);
  }
}
