/*
 * Robolectric tests for the IPC helpers. A local Stub subclass of BinderStub records each code
 * that reaches handleTransact. The send extension builds a parcel, writes the interface token only
 * when one is given, and calls transact directly, so routing can be checked within one process. A
 * second test starts a HandlerThread and checks that each UiHandler constructor binds to that
 * thread's looper and that callback messages run on it.
 */
package com.selnorex.bookerfitness

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import app.ipc.BinderStub
import app.ipc.UiHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IpcTest {
    private class Stub : BinderStub(DESC) {
        /**
         * Codes in arrival order. Each check compares the whole list, so a call that was routed
         * wrongly shows up as an extra or missing entry.
         */
        val handled = mutableListOf<Int>()
        override fun handleTransact(code: Int, data: Parcel, reply: Parcel?): Boolean {
            handled += code
            return true
        }
    }

    private fun Stub.send(code: Int, token: String?): Pair<Boolean, Parcel> {
        // A null token writes nothing, for codes that need no token. A different string tests the
        // rejection path.
        val data = Parcel.obtain().apply { token?.let { writeInterfaceToken(it) } }
        val reply = Parcel.obtain()
        // Returns transact's own result together with the reply, so a caller can check the Boolean
        // or read the reply parcel.
        return transact(code, data, reply, 0) to reply
    }

    /** Codes ≤ 0xffffff need the token before handleTransact; higher ones go to Binder first; local query answers itself. */
    @Test
    fun binderStubRoutesTransactions() {
        val stub = Stub()
        assertSame(stub, stub.queryLocalInterface(DESC))
        assertNull(stub.queryLocalInterface("other"))

        assertTrue(stub.send(1, DESC).first)
        assertTrue(stub.send(0xffffff, DESC).first)
        try { // the caller sees the SecurityException through the reply, as across processes
            // readException rethrows an exception that was written into the reply. Reaching fail
            // means the reply held none.
            stub.send(1, "other").second.readException()
            fail("wrong token accepted")
        } catch (e: SecurityException) {
        }
        // The call with the wrong token left no entry, so only the two accepted sends are listed.
        assertEquals(listOf(1, 0xffffff), stub.handled)

        // INTERFACE_TRANSACTION is answered with the descriptor and never reaches handleTransact,
        // as the unchanged list shows.
        val (ok, reply) = stub.send(IBinder.INTERFACE_TRANSACTION, null)
        assertTrue(ok)
        assertEquals(DESC, reply.readString())
        assertEquals(listOf(1, 0xffffff), stub.handled)
        // 0x1000000 is one above the token-checked range, so it reaches handleTransact without a
        // token.
        assertTrue(stub.send(0x1000000, null).first)
        assertEquals(listOf(1, 0xffffff, 0x1000000), stub.handled)
    }

    /** Each constructor binds to the looper given (not the main one); the callback one delivers there. */
    @Test
    fun uiHandlerBindsToGivenLooper() {
        val thread = HandlerThread("ui").apply { start() }
        try {
            val looper = thread.looper
            assertSame(looper, UiHandler(looper).looper)
            for (variant in listOf(2, 4, 0)) assertSame(looper, UiHandler(looper, variant).looper)
            val got = CountDownLatch(1)
            // The latch counts down only for message 7 on the HandlerThread. A delivery on any
            // other thread leaves it at 1, and the await below fails after 5 seconds.
            val handler = UiHandler(looper, Handler.Callback { msg ->
                if (msg.what == 7 && Thread.currentThread() === thread) got.countDown()
                true
            })
            assertSame(looper, handler.looper)
            handler.sendEmptyMessage(7)
            assertTrue(got.await(5, TimeUnit.SECONDS))
        } finally {
            // Runs in finally so the thread stops even when an assertion fails.
            thread.quitSafely()
        }
    }

    private companion object {
        const val DESC = "app.ipc.Test"
    }
}
