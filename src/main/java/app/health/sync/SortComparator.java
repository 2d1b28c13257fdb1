/*
 * Comparator chosen by variant. Variant 0 orders Pair items by their first component, read as a
 * Long. Any other variant orders Triple items the same way.
 */
package app.health.sync;

import java.util.Comparator;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.Pair;

/**
 * {@link Comparator} whose variant 0 orders pairs by their first {@code Long} component and whose
 * other variants order triples the same way.
 */
public final class SortComparator implements Comparator {
  public SortComparator(int variant) {
    this.variant = variant;
  }

  public final int variant;

  @Override
  public final int compare(Object left, Object right) {
    switch (variant) {
      case 0: {
        // The casts throw ClassCastException if variant 0 receives non-Pair items or a first that is
        // not a Long.
        return ComparisonsKt.compareValues((Long) ((Pair) left).getFirst(), (Long) ((Pair) right).getFirst());
      }
      default: {
        return ComparisonsKt.compareValues((Long) ((Triple) left).getFirst(), (Long) ((Triple) right).getFirst());
      }
    }
  }
}
