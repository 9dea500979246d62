package com.onesignal.common.threading

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Records how startup went: init attempts, time blocked waiting for init, and how it ended. */
object StartupTimeline {
    private val attempts = AtomicInteger()
    private val waitedNanos = AtomicLong()
    private val reported = AtomicBoolean()

    @Volatile
    private var end: String? = null

    fun initAttempt() {
        attempts.incrementAndGet()
    }

    /** Runs [block], which blocks until init ends, and adds the time it took to the wait. */
    fun <T> mainWaitingForInit(block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            waitedNanos.addAndGet(System.nanoTime() - start)
        }
    }

    fun initEnded(result: String) {
        end = result
    }

    /** True for the first caller only, so the report is printed once. */
    fun claimReport(): Boolean = reported.compareAndSet(false, true)

    fun summary(): String =
        "startup timeline: ${attempts.get()} init attempt(s), " +
            "${waitedNanos.get() / 1_000_000}ms blocked waiting for init, ended: ${end ?: "not yet"}"

    /** Clears the timeline for tests. */
    internal fun resetForTest() {
        attempts.set(0)
        waitedNanos.set(0)
        reported.set(false)
        end = null
    }
}
