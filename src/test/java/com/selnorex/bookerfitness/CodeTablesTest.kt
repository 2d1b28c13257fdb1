package com.selnorex.bookerfitness

import app.codes.CodeTables
import org.junit.Assert.assertEquals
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
}
