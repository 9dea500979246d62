package com.onesignal.core.internal.features

import android.content.Context
import com.onesignal.features.FeatureFlag

/** Rollout flags as an earlier run stored them on the device, read once at startup. */
class FeatureManager private constructor(private val flags: Map<String, *>) {
    /** Whether [flag] is on; a missing entry is off, and one that is not a Boolean throws. */
    fun isEnabled(flag: FeatureFlag): Boolean = flags[flag.key] as Boolean? ?: false

    companion object {
        /** The app's SharedPreferences file that holds the startup flags, one Boolean per key. */
        const val PREFS_NAME = "onesignal_startup_flags"

        fun startupFlags(contextProvider: () -> Context): FeatureManager =
            FeatureManager(contextProvider().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).all.toMap())
    }
}
