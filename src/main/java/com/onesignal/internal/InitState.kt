package com.onesignal.internal

/** Where the SDK's initialization stands; see [InitGate]. */
enum class InitState {
    NOT_STARTED,
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    ;

    /** True while an attempt runs or after it succeeded: no new attempt may start then. */
    val isSDKAccessible: Boolean
        get() = this == IN_PROGRESS || this == SUCCESS
}
