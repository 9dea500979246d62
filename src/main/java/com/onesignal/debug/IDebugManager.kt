package com.onesignal.debug

/** The SDK's debug settings. */
interface IDebugManager {
    /** Messages at this level or more severe reach the log. */
    var logLevel: LogLevel
}
