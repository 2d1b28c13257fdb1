package com.selnorex.bookerfitness

import app.metrics.AggregationResult
import app.metrics.AggregationType
import app.metrics.DoubleFunctionAdapter
import app.metrics.LongMetricType
import app.metrics.MetricSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MetricsTest {
    private val asText = object : LongMetricType {
        override fun invoke(value: Long): Any? = "L$value"
    }
    private val half: (Double) -> Any? = { it / 2 }

    /** getValue reads the map of the converter's kind under metricKey (null origin dropped) and converts; absent gives null. */
    @Test
    fun getValuePicksMapByConverterKind() {
        val steps = MetricSpec(asText, "Steps", AggregationType.TOTAL, null)
        val dist = MetricSpec(DoubleFunctionAdapter(half), "Distance", AggregationType.TOTAL, "fit")
        assertEquals("Steps_TOTAL", steps.metricKey())
        assertEquals("Distance_fit_TOTAL", dist.metricKey())
        val result = AggregationResult(
            mapOf("Steps_TOTAL" to 10L, "Distance_fit_TOTAL" to 99L),
            mapOf("Steps_TOTAL" to 7.0, "Distance_fit_TOTAL" to 3.0),
            setOf("fit"))
        assertEquals("L10", result.getValue(steps))
        assertEquals(1.5, result.getValue(dist))
        val empty = AggregationResult(emptyMap(), mapOf("Steps_TOTAL" to 7.0), emptySet())
        assertNull(empty.getValue(steps))
        assertNull(empty.getValue(MetricSpec(asText, "Steps", AggregationType.COUNT, null)))
    }

    /** merge: the other result wins on shared keys, origins are united, inputs stay as they were. */
    @Test
    fun mergeLetsOtherWinAndUnitesOrigins() {
        val a = AggregationResult(mapOf("a" to 1L, "b" to 2L), mapOf("x" to 1.0), setOf("o1"))
        val b = AggregationResult(mapOf("b" to 3L), mapOf("x" to 2.0, "y" to 4.0), setOf("o2"))
        assertEquals(
            AggregationResult(mapOf("a" to 1L, "b" to 3L), mapOf("x" to 2.0, "y" to 4.0), setOf("o1", "o2")),
            a.merge(b))
        assertEquals(AggregationResult(mapOf("a" to 1L, "b" to 2L), mapOf("x" to 1.0), setOf("o1")), a)
    }

    /** Two adapters are equal (and hash alike) exactly when they wrap the same function. */
    @Test
    fun doubleFunctionAdapterEqualityFollowsFunction() {
        assertEquals(DoubleFunctionAdapter(half), DoubleFunctionAdapter(half))
        assertEquals(DoubleFunctionAdapter(half).hashCode(), half.hashCode())
        assertNotEquals(DoubleFunctionAdapter(half), DoubleFunctionAdapter { it / 2 })
        assertNotEquals(DoubleFunctionAdapter(half), half)
    }
}
