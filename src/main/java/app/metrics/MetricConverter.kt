/*
 * The converter and aggregation kinds that MetricSpec and AggregationResult name: a metric's value
 * comes from either the long or the double map, and the converter turns it into the metric's type.
 */
package app.metrics

sealed interface MetricConverter<in T, out R> : (T) -> R

interface LongMetricType : MetricConverter<Long, Any?>

interface DoubleMetricType : MetricConverter<Double, Any?>

enum class AggregationType { DURATION, AVERAGE, MINIMUM, MAXIMUM, TOTAL, COUNT }
