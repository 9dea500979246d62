package com.onesignal.features

/** A rollout flag; [key] is its name among the stored startup flags. */
enum class FeatureFlag(val key: String) {
    SDK_NEVER_CRASH_ENABLED("sdk_never_crash_enabled"),
}
