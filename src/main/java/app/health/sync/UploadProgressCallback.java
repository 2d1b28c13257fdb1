/*
 * Turns per-chunk progress into overall progress for UploadWorker. It adds each reported value to
 * a shared offset and forwards the total, sink and upload id unchanged.
 */
package app.health.sync;

import com.selnorex.bookerfitness.UploadWorker;

import kotlin.jvm.internal.Ref;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;

/** Progress callback that adds the received value to the offset and passes it to {@link UploadWorker#reportUploadProgress}. */
public final class UploadProgressCallback implements Function1 {
  public UploadProgressCallback(UploadWorker worker, Ref.LongRef offset, long total, ArrayDeque sink, String uploadId) {
    this.worker = worker;
    this.offset = offset;
    this.total = total;
    this.sink = sink;
    this.uploadId = uploadId;
  }

  public final Ref.LongRef offset;

  public final ArrayDeque sink;

  public final String uploadId;

  public final long total;

  public final UploadWorker worker;

  @Override
  public final Object invoke(Object obj) {
    // obj must be a Long, and null or another type throws here. The offset is read on each call,
    // so if offset.element is 1000 and 500 arrives, 1500 of total is reported.
    long longValue = (Long) obj;
    worker.reportUploadProgress(this.offset.element + longValue, total, sink, uploadId);
    return Unit.INSTANCE;
  }
}
