/*
 * Checks CodeTables through its public members and reflection: lookupMain gives the table value
 * for a key it has and 0 for one it lacks, and every static field ending in Inverse that has a
 * base table holds that table with keys and values swapped.
 */
package com.selnorex.bookerfitness

import app.codes.CodeTables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeTablesTest {
    @Test
    fun lookupMainFindsValueOrZero() {
        assertEquals(60, CodeTables.lookupMain(25))
        assertEquals(58, CodeTables.lookupMain(0))
        assertEquals(0, CodeTables.lookupMain(1))
    }

    /** Every xCodesInverse swaps its table in the table's order; invertMap keeps the later key at the first slot. */
    @Test
    fun inversesSwapTheirTablesAndInvertMapKeepsLaterKey() {
        // Static fields by name; get(null) reads each value because the fields are static.
        val fields = CodeTables::class.java.fields.associateBy { it.name }
        val checked = fields.keys.filter { it.endsWith("Inverse") }.mapNotNull { name ->
            val table = fields[name.removeSuffix("Inverse")]?.get(null) as Map<*, *>? ?: return@mapNotNull null
            assertEquals(name, table.map { (k, v) -> v to k }, (fields.getValue(name).get(null) as Map<*, *>).toList())
            name
        }
        // 18 Inverse fields must have a base table; an Inverse field without one is skipped by
        // mapNotNull and not counted.
        assertEquals(18, checked.size)
        assertEquals(25, CodeTables.mainCodesInverse[60])
        assertNull(CodeTables.mainCodesInverse[62])
        assertEquals(24, CodeTables.lengthCodesInverse[62])
        assertEquals(4, CodeTables.pairCodesInverse[5])
        assertNull(CodeTables.pairCodesInverse[2])

        // Keys 1 and 2 both map to 7, so the result keeps 7 in the slot that key 1 gave it but
        // with the later key 2 as its value, and the source map is not changed.
        val source = linkedMapOf(1 to 7, 3 to 8, 2 to 7)
        assertEquals(listOf(7 to 2, 8 to 3), CodeTables.invertMap(source).toList())
        assertEquals(listOf(1 to 7, 3 to 8, 2 to 7), source.toList())
    }
}
