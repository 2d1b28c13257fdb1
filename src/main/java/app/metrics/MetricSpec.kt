/*
 * Pairs a converter with the names that identify one metric; metricKey builds the map key for its
 * value.
 */
package app.metrics

/**
 * Описание одной метрики — тип данных + тип агрегации с подходящим конвертером.
 * Ключ для значений в результате — [metricKey].
 */
class MetricSpec(
    val converter: MetricConverter<*, *>,
    val dataTypeName: String,
    val aggregationType: AggregationType,
    val dataOrigin: String?,
) {
    /**
     * A null dataOrigin is dropped, so "Steps", null and an aggregation named "TOTAL" give
     * "Steps_TOTAL".
     */
    fun metricKey(): String = listOfNotNull(dataTypeName, dataOrigin, aggregationType.name)
        .joinToString("_")
}
