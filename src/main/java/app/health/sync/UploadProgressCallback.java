/*
 * Turns per-chunk progress into overall progress for UploadWorker. It adds each reported value to
 * a shared offset and forwards the total, sink and upload id unchanged.
 */
package app.health.sync;

import com.selnorex.bookerfitness.UploadWorker;

import holders.CountHolder;
import kotlin.Unit;
import kotlin.collections.m_2;
import kotlin.jvm.functions.Function1;

/** Progress callback that adds the received value to the offset and passes it to {@link UploadWorker#reportUploadProgress}. */
public final class UploadProgressCallback implements Function1 {
  public UploadProgressCallback(UploadWorker worker, CountHolder offset, long total, m_2 sink, String uploadId) {
    this.worker = worker;
    this.offset = offset;
    this.total = total;
    this.sink = sink;
    this.uploadId = uploadId;
  }

  public final CountHolder offset;

  public final m_2 sink;

  public final String uploadId;

  public final long total;

  public final UploadWorker worker;

  @Override
  public final Object invoke(Object obj) {
    // obj must be a Long, and null or another type throws here. The offset is read on each call,
    // so if offset.count is 1000 and 500 arrives, 1500 of total is reported.
    long longValue = (Long) obj;
    worker.reportUploadProgress(this.offset.count + longValue, total, sink, uploadId);
    return Unit.INSTANCE;
  }
}
