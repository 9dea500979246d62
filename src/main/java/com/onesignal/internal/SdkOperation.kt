package com.onesignal.internal

/** A part of the SDK that [InitGate] is asked about; [text] is the name its messages show. */
enum class SdkOperation(val text: String) {
    NOTIFICATIONS("Notifications"),
    ;

    override fun toString(): String = text
}
