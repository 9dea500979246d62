/*
 * Exposes the debug log level as a property backed by the one level that Logging holds.
 */
package com.onesignal.debug.internal

import com.onesignal.debug.IDebugManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging

internal class DebugManager : IDebugManager {
    override var logLevel: LogLevel
        get() = Logging.getLogLevel()
        set(value) = Logging.setLogLevel(value)
}
