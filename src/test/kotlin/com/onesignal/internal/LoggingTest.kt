/*
 * Checks that Logging passes only messages at or above its level to Android's log, with the
 * throwable attached, and that OneSignalChoice.debug's level is that same level.
 */
package com.onesignal.internal

import android.util.Log
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private fun logged() = ShadowLog.getLogsForTag("OneSignal").map { it.type to it.msg }

    @Test
    fun messagesAtOrAboveTheLevelReachAndroidsLog() {
        Logging.setLogLevel(LogLevel.WARN)
        // The visual level is set looser than the log level to show that it doesn't change what
        // reaches Android's log.
        Logging.setVisualLogLevel(LogLevel.DEBUG)
        val cause = RuntimeException("cause")
        Logging.debug("d")
        Logging.info("i")
        Logging.warn("w", cause)
        Logging.error("e")
        assertEquals(listOf(Log.WARN to "w", Log.ERROR to "e"), logged())
        assertSame(cause, ShadowLog.getLogsForTag("OneSignal")[0].throwable)
        assertEquals(LogLevel.WARN, Logging.getLogLevel())
        assertEquals(LogLevel.DEBUG, Logging.getVisualLogLevel())
    }

    @Test
    fun debugManagerLevelIsTheLoggingLevel() {
        OneSignalChoice.debug.logLevel = LogLevel.ERROR
        // At level ERROR this warning is dropped, so only "shown" is expected in the log.
        Logging.warn("hidden")
        OneSignalChoice.debug.logLevel = LogLevel.DEBUG
        Logging.debug("shown")
        assertEquals(LogLevel.DEBUG, Logging.getLogLevel())
        assertEquals(listOf(Log.DEBUG to "shown"), logged())
    }
}
