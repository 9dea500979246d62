package com.onesignal.internal

import android.content.Context

import com.onesignal.IOneSignal
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.features.FeatureFlag

/**
 * Chooses the [IOneSignal] implementation based on the never-crash rollout flag.
 */
object NeverCrashKillSwitch {
    val FLAG_KEY: String = FeatureFlag.SDK_NEVER_CRASH_ENABLED.key

    /**
     * Legacy stays the default until evaluate decides otherwise.
     */
    @Volatile
    var useLegacy: Boolean = true
        private set

    @Volatile
    var evaluated: Boolean = false
        private set

    // The resolved decision message is held until [logChoice] runs.
    @Volatile
    private var pendingChoiceLog: Pair<LogLevel, String>? = null
    private val evaluateLock = Any()

    /**
     * Reads the rollout flag from the startup flags once.
     * If reading fails, the legacy implementation is kept.
     */
    fun evaluate(context: Context) {
        if (evaluated) return
        synchronized(evaluateLock) {
            // Checked again under the lock so that concurrent callers read the startup flags only
            // once.
            if (evaluated) return
            useLegacy = try {
                !FeatureManager
                    .startupFlags({ context })
                    .isEnabled(FeatureFlag.SDK_NEVER_CRASH_ENABLED)
            } catch (t: Throwable) {
                Logging.warn(
                    "OneSignal: could not read the startup flags, keeping the legacy init behavior",
                    t,
                )
                true
            }
            // Set after useLegacy so that a caller who sees evaluated as true also sees the
            // decision, since both fields are volatile.
            evaluated = true
        }
    }

    /** Returns the [IOneSignal] implementation chosen by [evaluate]. */
    fun create(): IOneSignal {
        // If called before evaluate, the legacy implementation is returned and a warning is
        // queued.
        if (!evaluated) {
            pendingChoiceLog = LogLevel.WARN to
                "OneSignal: rollout flag not evaluated before first use, keeping the legacy init behavior"
            return OneSignalImp()
        }
        return if (useLegacy) {
            OneSignalImp()
        } else {
            pendingChoiceLog = LogLevel.DEBUG to
                "OneSignal: $FLAG_KEY is on, using the never-crash init behavior"
            OneSignalImpV2()
        }
    }

    /** Clears the pending decision message and logs it when [publish] is true. */
    fun logChoice(publish: Boolean) {
        // The message is cleared before the publish check, so it is logged at most once even when
        // publish is false.
        val (level, message) = pendingChoiceLog?.also { pendingChoiceLog = null } ?: return
        if (!publish) return

        when (level) {
            LogLevel.WARN -> Logging.warn(message)
            else -> Logging.debug(message)
        }
    }

    /** Resets the decision state for tests. */
    internal fun resetForTest() {
        useLegacy = true
        evaluated = false
        pendingChoiceLog = null
    }
}
