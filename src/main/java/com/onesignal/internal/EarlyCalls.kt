package com.onesignal.internal

import com.onesignal.debug.internal.logging.Logging

/** Targets called before any init attempt started, reported once when init completes. */
internal class EarlyCalls {
    // Guarded by itself: [logAndClear] runs outside the gate's lock.
    private val targets = LinkedHashSet<String>()

    fun record(target: String) {
        synchronized(targets) { targets.add(target) }
    }

    fun logAndClear() {
        val called = synchronized(targets) { targets.toList().also { targets.clear() } }
        if (called.isNotEmpty()) {
            Logging.warn("OneSignal: called before initWithContext started: ${called.joinToString()}")
        }
    }
}
