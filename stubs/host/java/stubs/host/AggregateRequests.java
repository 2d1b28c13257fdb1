/*
 * Reads an AggregateRequest and filters records for the Health Connect stand-in; Kotlin cannot
 * reach these library-internal members, Java can.
 */
package stubs.host;

import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.testing.RecordTestUtilsKt;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Clock;
import java.util.Set;

final class AggregateRequests {
  private AggregateRequests() {}

  static Set<AggregateMetric<?>> metrics(AggregateRequest request) {
    return request.getMetrics$connect_client_release();
  }

  static boolean within(Record record, TimeRangeFilter range) {
    return RecordTestUtilsKt.isWithin(record, range, Clock.systemUTC());
  }

  static TimeRangeFilter range(AggregateRequest request) {
    return request.getTimeRangeFilter$connect_client_release();
  }
}
