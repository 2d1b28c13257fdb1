/*
 * Immutable value holding a sync's activity count, sleep count and sent flag. Two summaries are
 * equal only when all three fields match, and the hash mixes those same fields.
 */
package app.health.sync;

/** Result of a sync: activity count, sleep count, and whether data was sent. */
public final class SyncSummary {
  public SyncSummary(int activitiesSent, int sleepSessionsSent, boolean sent) {
    this.activities = activitiesSent;
    this.sleep = sleepSessionsSent;
    this.sent = sent;
  }

  public final int activities;

  public final int sleep;

  public final boolean sent;

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SyncSummary)) {
      return false;
    }
    SyncSummary syncSummary = (SyncSummary) obj;
    if (activities != syncSummary.activities) {
      return false;
    }
    if (sleep != syncSummary.sleep) {
      return false;
    }
    return sent == syncSummary.sent;
  }

  @Override
  public final int hashCode() {
    // For activities 2, sleep 1 and sent true: 2*31=62, plus 1 gives 63, times 31 gives 1953, plus
    // 1231 gives 3184. With sent false, 1237 is added instead.
    return Boolean.hashCode(sent) + (((Integer.hashCode(sleep) + (Integer.hashCode(activities) * 31)) * 31));
  }

  @Override
  public final String toString() {
    // The output starts with "Result(", for example Result(activities=2, sleep=1, sent=true).
    return "Result(activities=" + activities + ", sleep=" + sleep + ", sent=" + sent + ")";
  }
}
