package com.onesignal.internal

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.debug.IDebugManager
import com.onesignal.debug.internal.DebugManager
import com.onesignal.debug.internal.logging.Logging

/**
 * Resolves the concrete [IOneSignal] implementation through [NeverCrashKillSwitch] and
 * keeps it for later calls.
 *
 * Consent and disable-GMS-prompt values written before an implementation is chosen are
 * stashed in pending fields and replayed onto the implementation once [resolve] creates it.
 *
 * Also hosts the facade-wide [debug] accessor, which does not depend on a chosen impl.
 */
object OneSignalChoice {
    private val choiceLock = Any()

    /**
     * Volatile lets the fast paths read this without the lock.
     */
    @Volatile
    private var chosen: IOneSignal? = null

    @Volatile
    internal var pendingConsentRequired: Boolean? = null

    @Volatile
    internal var pendingConsentGiven: Boolean? = null

    @Volatile
    internal var pendingDisableGmsMissingPrompt: Boolean? = null

    // Does not resolve an implementation; false until one has been chosen.
    fun isInitialized(): Boolean = chosen?.isInitialized ?: false

    var consentRequired: Boolean
        get() = readBeforeChoice(pendingConsentRequired) { it.consentRequired }
        set(value) = setBeforeChoice(value, { pendingConsentRequired = it }) { it.consentRequired = value }

    var consentGiven: Boolean
        get() = readBeforeChoice(pendingConsentGiven) { it.consentGiven }
        set(value) = setBeforeChoice(value, { pendingConsentGiven = it }) { it.consentGiven = value }

    var disableGMSMissingPrompt: Boolean
        get() = readBeforeChoice(pendingDisableGmsMissingPrompt) { it.disableGMSMissingPrompt }
        set(value) = setBeforeChoice(value, { pendingDisableGmsMissingPrompt = it }) { it.disableGMSMissingPrompt = value }

    // Suspend getters read the chosen impl if present, otherwise the pending value.
    suspend fun getConsentRequired(): Boolean {
        var current = chosen
        if (current == null) {
            // Taking the lock waits for an in-flight resolve, so its impl is read instead of a
            // pending value.
            synchronized(choiceLock) {
                current = chosen
            }
        }
        return current?.getConsentRequired() ?: (pendingConsentRequired == true)
    }

    suspend fun setConsentRequired(required: Boolean) {
        writeSuspend(required, { pendingConsentRequired = it }) { it.setConsentRequired(required) }
    }

    suspend fun getConsentGiven(): Boolean {
        var current = chosen
        if (current == null) {
            synchronized(choiceLock) {
                current = chosen
            }
        }
        return current?.getConsentGiven() ?: (pendingConsentGiven == true)
    }

    suspend fun setConsentGiven(value: Boolean) {
        writeSuspend(value, { pendingConsentGiven = it }) { it.setConsentGiven(value) }
    }

    suspend fun getDisableGMSMissingPrompt(): Boolean {
        var current = chosen
        if (current == null) {
            synchronized(choiceLock) {
                current = chosen
            }
        }
        return current?.getDisableGMSMissingPrompt() ?: (pendingDisableGmsMissingPrompt == true)
    }

    suspend fun setDisableGMSMissingPrompt(value: Boolean) {
        writeSuspend(value, { pendingDisableGmsMissingPrompt = it }) { it.setDisableGMSMissingPrompt(value) }
    }

    private val debugManager: IDebugManager by lazy {
        DebugManager()
    }

    /**
     * Facade-wide [IDebugManager], created lazily and independent of the chosen impl.
     */
    val debug: IDebugManager
        get() = debugManager

    // Chooses the implementation on the first call. When a Context is given, the kill
    // switch is evaluated with it before the implementation is created.
    fun resolve(context: Context? = null): IOneSignal {
        // Common-case fast path - the choice already happened, no lock needed.
        val fast = chosen
        if (fast != null) return fast
        val (impl, justChosen) = synchronized(choiceLock) {
            val current = chosen
            if (current != null) return@synchronized Pair(current, false)
            // The kill switch is evaluated only on the first choice, and only if a Context is
            // given. Later contexts are ignored.
            if (context != null) NeverCrashKillSwitch.evaluate(context)
            // Keep the log levels as they were before the implementation is created.
            val preservedLogLevel = Logging.getLogLevel()
            val preservedVisualLogLevel = Logging.getVisualLogLevel()
            val newImpl = NeverCrashKillSwitch.create()
            Logging.setLogLevel(preservedLogLevel)
            Logging.setVisualLogLevel(preservedVisualLogLevel)
            // Replay values that were set before the implementation existed.
            pendingConsentRequired?.let { newImpl.consentRequired = it }
            pendingConsentGiven?.let { newImpl.consentGiven = it }
            pendingDisableGmsMissingPrompt?.let { newImpl.disableGMSMissingPrompt = it }
            // The lock is held, so only a re-entrant call on this thread can have set chosen by
            // now. If it did, that impl is kept and newImpl is dropped.
            val existing = chosen
            if (existing == null) {
                chosen = newImpl
            }
            Pair(existing ?: newImpl, existing == null)
        }
        // This is logged outside the lock. justChosen is true only for the call that installed the
        // impl.
        NeverCrashKillSwitch.logChoice(justChosen)
        return impl
    }

    // Reads from the chosen impl if there is one, otherwise falls back to the pending value.
    private fun readBeforeChoice(pending: Boolean?, read: (IOneSignal) -> Boolean): Boolean {
        val chosenLocal = chosen ?: synchronized(choiceLock) {
            chosen
        }
        // A pending value that was never set reads as false.
        return chosenLocal?.let(read) ?: (pending == true)
    }

    // Stashes the value while no impl is chosen; otherwise writes it to the chosen impl.
    private fun setBeforeChoice(value: Boolean, stash: (Boolean) -> Unit, write: (IOneSignal) -> Unit) {
        // The stash happens under the same lock that resolve holds while replaying, so a value set
        // before the choice is either replayed onto the new impl or written to it directly, never
        // lost.
        val chosenLocal = synchronized(choiceLock) {
            chosen.also { if (it == null) stash(value) }
        }
        chosenLocal?.let(write)
    }

    private suspend fun writeSuspend(value: Boolean, stash: (Boolean) -> Unit, write: suspend (IOneSignal) -> Unit) {
        val chosenLocal = synchronized(choiceLock) {
            chosen.also { if (it == null) stash(value) }
        }
        chosenLocal?.let { write(it) }
    }
}
