/*
 * Tests the init gate's state changes, who waits for an attempt, the not-ready messages, the
 * report of calls made before any attempt, and the startup timeline. Cross-thread waits sleep
 * briefly to show that a waiter is still blocked. Each then gets a five-second bound, so a hang
 * fails the test instead of stalling the run.
 */
package com.onesignal.internal

import android.util.Log
import com.onesignal.common.threading.StartupTimeline
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InitGateTest {
    private val gate = InitGate()
    private val op = SdkOperation.NOTIFICATIONS

    private fun logs(text: String) = ShadowLog.getLogsForTag("OneSignal").filter { text in it.msg }

    @Before
    fun setUp() = Logging.setLogLevel(LogLevel.DEBUG)

    @Test
    fun attemptsMoveThroughTheStatesAndFailWhenLeftUnfinished() {
        assertEquals(InitState.NOT_STARTED, gate.state)
        assertTrue(gate.tryStart())
        assertFalse(gate.tryStart())
        // An attempt whose block returns false without completing is expected to end FAILED.
        assertFalse(gate.runInit { false })
        assertEquals(InitState.FAILED, gate.state)

        assertTrue(gate.tryStart())
        val linkage = NoClassDefFoundError("missing")
        // A thrown Error, not only an Exception, is expected to fail the attempt and be kept as a
        // suppressed exception on the gate's failure.
        assertFalse(gate.runInit { throw linkage })
        assertEquals(InitState.FAILED, gate.state)
        assertSame(linkage, gate.failure!!.suppressed.single())

        assertTrue(gate.tryStart())
        // After a new start, the failure carries none of the earlier attempt's errors, and
        // complete rejects IN_PROGRESS as an end state.
        assertTrue(gate.failure!!.suppressed.isEmpty())
        assertThrows(IllegalArgumentException::class.java) { gate.complete(InitState.IN_PROGRESS) }
        assertTrue(gate.runInit { gate.complete(InitState.SUCCESS); true })
        assertEquals(InitState.SUCCESS, gate.state)
        assertFalse(gate.tryStart())
    }

    @Test
    fun otherThreadsWaitForTheAttemptButTheInitThreadDoesNot() {
        // log = false asks without logging; before any start, the gate is not ready and returns
        // without waiting.
        assertFalse(gate.isReady(op, log = false))
        gate.tryStart()
        val blocking = CompletableFuture.supplyAsync { gate.isReady(op) }
        val suspending = CompletableFuture.supplyAsync { runBlocking { gate.awaitReady(op) } }
        // The sleep gives both waiters time to block; neither may finish while the attempt is
        // still in progress.
        Thread.sleep(200)
        assertFalse(blocking.isDone || suspending.isDone)

        gate.runInit {
            // On the init thread the gate must not wait on itself: isReady answers false and await
            // returns IN_PROGRESS at once, or init would deadlock.
            assertFalse(gate.isReady(op, log = false))
            assertEquals(InitState.IN_PROGRESS, runBlocking { gate.await() })
            gate.complete(InitState.SUCCESS)
            true
        }
        assertTrue(blocking.get(5, TimeUnit.SECONDS))
        assertTrue(suspending.get(5, TimeUnit.SECONDS))
        assertTrue(gate.isReady(op))
    }

    @Test
    fun notReadyLogsFitTheStateAndCarryTheTraceOncePerAttempt() {
        assertEquals(
            "'Notifications.addClickListener' ignored: call initWithContext with a valid appId first.",
            gate.notReadyMessage("Notifications.addClickListener"),
        )
        gate.tryStart()
        gate.runInit {
            assertEquals("'a' ignored: called from inside initWithContext.", gate.notReadyMessage("a"))
            false
        }
        gate.logNotReady("a")
        gate.logNotReady("a")
        gate.logNotReady("b")
        val a = logs("'a' ignored: initWithContext failed.")
        // The first message of a failed attempt is expected at ERROR with the failure attached,
        // and a repeat of the same member drops to DEBUG. b is also ERROR but without the trace,
        // because the trace goes out once per attempt.
        assertEquals(listOf(Log.ERROR, Log.DEBUG), a.map { it.type })
        assertSame(gate.failure, a[0].throwable)
        assertEquals(Log.ERROR, logs("'b'").single().type)
        assertNull(logs("'b'").single().throwable)

        gate.tryStart()
        gate.runInit { false }
        gate.logNotReady("a")
        // A new failed attempt attaches the trace again; queued calls log at WARN.
        assertSame(gate.failure, logs("'a'").last().throwable)

        gate.logQueued(op, "addClickListener")
        assertEquals(Log.WARN, logs("'Notifications.addClickListener' queued until initWithContext succeeds.").single().type)
    }

    @Test
    fun callsBeforeAnyAttemptAreReportedOnceWhenInitCompletes() {
        // early comes before any start and late during an attempt. Only early is expected in the
        // report, and only once, although the gate completes twice.
        gate.logNotReady("early")
        gate.tryStart()
        gate.logNotReady("late")
        gate.complete(InitState.FAILED)
        gate.tryStart()
        gate.complete(InitState.SUCCESS)
        val report = logs("called before initWithContext started").single()
        assertEquals("OneSignal: called before initWithContext started: early", report.msg)
    }

    @Test
    fun timelineRecordsAttemptsWaitAndEndAndIsLoggedOnce() {
        StartupTimeline.resetForTest()
        gate.tryStart()
        gate.runInit { false }
        gate.tryStart()
        // This waiter blocks through the 300 ms sleep, so the summary is expected to show at least
        // 100 ms of blocked time.
        val waiter = CompletableFuture.supplyAsync { gate.isReady(op, log = false) }
        Thread.sleep(300)
        gate.complete(InitState.SUCCESS)
        assertTrue(waiter.get(5, TimeUnit.SECONDS))

        val summary = StartupTimeline.summary()
        assertTrue(summary, summary.contains("2 init attempt(s)") && summary.endsWith("ended: success"))
        val waited = Regex("(\\d+)ms blocked").find(summary)!!.groupValues[1].toLong()
        assertTrue(summary, waited >= 100)
        val report = logs("startup timeline").single()
        assertEquals(Log.INFO, report.type)
        // The single INFO report was logged when the first attempt ended as failed, while summary
        // shows the later success.
        assertTrue(report.msg.endsWith("ended: failed"))
    }
}
