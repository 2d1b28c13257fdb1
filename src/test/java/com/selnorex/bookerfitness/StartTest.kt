/*
 * Starts MainActivity through AppHost and checks that the BfNative plugin is registered on the
 * Capacitor bridge and that its appInfo call answers the version name and device brand and model.
 */
package com.selnorex.bookerfitness

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** MainActivity comes up with BfNative on the bridge; appInfo answers through it. */
    @Test
    fun mainActivityRegistersBfNativeAndAnswersAppInfo() = AppHost().start().use { host ->
        assertTrue(host.bridge.getPlugin("BfNative").instance is BfNativePlugin)
        val info = host.call("appInfo")!!.resolved!!
        assertEquals("1.0", info.getString("versionName"))
        assertNotNull(info.getString("brand"))
        assertNotNull(info.getString("model"))
    }
}
