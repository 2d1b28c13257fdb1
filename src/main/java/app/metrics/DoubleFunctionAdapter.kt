/*
 * Wraps a plain function as a DoubleMetricType, so AggregationResult.getValue can apply it to a
 * stored double. Equality and hash are both taken from the wrapped function, which keeps the two
 * consistent.
 */
package app.metrics

import kotlin.jvm.internal.FunctionAdapter

/**
 * Конвертер для double-метрик поверх обычной функции: значение передаётся в [function],
 * а равенство и хеш определяются обёрнутой функцией.
 */
class DoubleFunctionAdapter(val function: (Double) -> Any?) :
    DoubleMetricType,
    FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equal only to another DoubleMetricType adapter whose delegate equals this function, so two
     * wrappers around the same function object compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is DoubleMetricType && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode(): Int = function.hashCode()

    override fun invoke(value: Double): Any? = function(value)
}
