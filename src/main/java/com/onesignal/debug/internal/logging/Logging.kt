/*
 * Filters SDK messages by severity and writes those that pass to Android's log under one tag. Each
 * level method funnels into log. The level and the visual level are volatile, so a change made on
 * one thread reaches log calls on other threads.
 */
package com.onesignal.debug.internal.logging

import android.util.Log
import com.onesignal.debug.LogLevel

/** The SDK's log: messages at or above the log level go to Android's log. */
object Logging {
    private const val TAG = "OneSignal"

    @Volatile
    private var level = LogLevel.WARN

    // Nothing shows logs on screen; the visual level is only kept.
    @Volatile
    private var visualLevel = LogLevel.WARN

    fun getLogLevel(): LogLevel = level

    fun setLogLevel(level: LogLevel) {
        this.level = level
    }

    fun getVisualLogLevel(): LogLevel = visualLevel

    fun setVisualLogLevel(level: LogLevel) {
        visualLevel = level
    }

    fun debug(message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, message, throwable)

    fun info(message: String, throwable: Throwable? = null) = log(LogLevel.INFO, message, throwable)

    fun warn(message: String, throwable: Throwable? = null) = log(LogLevel.WARN, message, throwable)

    fun error(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

    private fun log(at: LogLevel, message: String, throwable: Throwable?) {
        // Enum order makes a later level less severe. With level WARN, DEBUG (ordinal 3) exceeds
        // WARN (1) and is dropped, while ERROR (0) is logged.
        if (at > level) return
        when (at) {
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
        }
    }
}
