/*
 * Holds aggregated values split into long and double maps, both keyed by MetricSpec.metricKey,
 * plus the origins that supplied them. getValue picks the map by the converter's kind and passes
 * the stored number through that converter. merge builds a new result and leaves both inputs
 * unchanged. equals, hashCode and toString compare and print by value over the same three fields.
 */
package app.metrics

/**
 * Сборный результат агрегации по всем запрошенным метрикам + [dataOrigins] —
 * какие источники дали данные.
 */
class AggregationResult(
    val longValues: Map<String, Long>,
    val doubleValues: Map<String, Double>,
    val dataOrigins: Set<String>
) {
    /** Достаёт значение метрики по виду конвертера. Null, если данных нет. */
    fun getValue(metric: MetricSpec): Any? = when (val c = metric.converter) {
        is LongMetricType -> longValues[metric.metricKey()]?.let { c(it) }
        is DoubleMetricType -> doubleValues[metric.metricKey()]?.let { c(it) }
    }

    /** Мерж двух результатов: значения из [other] перекрывают совпадающие ключи, источники объединяются. */
    fun merge(other: AggregationResult) = AggregationResult(
        longValues + other.longValues,
        doubleValues + other.doubleValues,
        dataOrigins + other.dataOrigins
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so an instance of a subclass is never equal to a plain
        // AggregationResult.
        if (javaClass != other?.javaClass) return false
        other as AggregationResult
        return longValues == other.longValues &&
            doubleValues == other.doubleValues &&
            dataOrigins == other.dataOrigins
    }

    override fun hashCode(): Int {
        var result = longValues.hashCode()
        // The 31-multiplier fold covers exactly the fields that equals compares, so equal results
        // always hash alike.
        result = 31 * result + doubleValues.hashCode()
        result = 31 * result + dataOrigins.hashCode()
        return result
    }

    override fun toString(): String =
        "AggregationResult(longValues=$longValues, doubleValues=$doubleValues, dataOrigins=$dataOrigins)"
}
