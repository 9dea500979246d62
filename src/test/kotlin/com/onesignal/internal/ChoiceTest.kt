/*
 * Tests how the implementation is picked from the stored startup flag, what the facade carries
 * into the picked instance, and how each implementation's init reacts to a blank appId. chosenFor
 * resets the kill switch, stores a value, evaluates it and returns the class that create builds,
 * so each case starts from a fresh choice.
 */
package com.onesignal.internal

import android.content.Context
import android.util.Log
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.features.FeatureFlag
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.internal.NotificationsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun storeFlag(value: Any?) {
        // clear() comes first so an earlier case's value never lingers; null stores nothing, which
        // leaves the flag missing.
        val editor = app.getSharedPreferences(FeatureManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear()
        when (value) {
            is Boolean -> editor.putBoolean(FeatureFlag.SDK_NEVER_CRASH_ENABLED.key, value)
            is String -> editor.putString(FeatureFlag.SDK_NEVER_CRASH_ENABLED.key, value)
        }
        editor.commit()
    }

    private fun chosenFor(value: Any?): Class<*> {
        NeverCrashKillSwitch.resetForTest()
        storeFlag(value)
        NeverCrashKillSwitch.evaluate(app)
        return NeverCrashKillSwitch.create().javaClass
    }

    private fun logs(text: String) = ShadowLog.getLogsForTag("OneSignal").filter { text in it.msg }

    /**
     * DEBUG makes sure every message is captured, whatever level an earlier test left in the
     * shared Logging object.
     */
    @Before
    fun setUp() = Logging.setLogLevel(LogLevel.DEBUG)

    @Test
    fun killSwitchReadsTheStoredFlagOnce() {
        NeverCrashKillSwitch.resetForTest()
        // Before any evaluate, create is expected to give the legacy class, and logChoice to warn
        // once.
        assertEquals(OneSignalImp::class.java, NeverCrashKillSwitch.create().javaClass)
        NeverCrashKillSwitch.logChoice(true)
        assertEquals(Log.WARN, logs("not evaluated before first use").single().type)

        assertEquals(OneSignalImpV2::class.java, chosenFor(true))
        // Storing false and evaluating again without a reset keeps the earlier choice, because the
        // flag is read once per reset.
        storeFlag(false)
        NeverCrashKillSwitch.evaluate(app)
        assertEquals(OneSignalImpV2::class.java, NeverCrashKillSwitch.create().javaClass)
        assertEquals(OneSignalImp::class.java, chosenFor(false))
        assertEquals(OneSignalImp::class.java, chosenFor(null))
        // A String under the key makes isEnabled's Boolean cast throw; the test expects the legacy
        // class and a single warning.
        assertEquals(OneSignalImp::class.java, chosenFor("yes"))
        assertEquals(Log.WARN, logs("could not read the startup flags").single().type)
    }

    @Test
    fun facadeChoosesOnceAndKeepsValuesAndLogLevels() {
        NeverCrashKillSwitch.resetForTest()
        storeFlag(true)
        // These are set before resolve. The asserts below expect the chosen instance to receive
        // them and both log levels to stay as they were set.
        OneSignalChoice.consentGiven = true
        runBlocking { OneSignalChoice.setDisableGMSMissingPrompt(true) }
        Logging.setVisualLogLevel(LogLevel.ERROR)
        assertFalse(OneSignalChoice.isInitialized())

        val chosen = OneSignalChoice.resolve(app)
        assertEquals(OneSignalImpV2::class.java, chosen.javaClass)
        // A second resolve returns the same instance and logs the choice only once.
        assertSame(chosen, OneSignalChoice.resolve(app))
        assertEquals(1, logs("using the never-crash init behavior").size)
        assertTrue(chosen.consentGiven && chosen.disableGMSMissingPrompt)
        assertEquals(LogLevel.DEBUG, Logging.getLogLevel())
        assertEquals(LogLevel.ERROR, Logging.getVisualLogLevel())

        // A write made through the facade is expected to show up on the instance, and a write made
        // through the instance to show up on the facade.
        OneSignalChoice.consentRequired = true
        assertTrue(chosen.consentRequired)
        runBlocking { chosen.setConsentGiven(false) }
        assertFalse(runBlocking { OneSignalChoice.getConsentGiven() })
        chosen.initWithContext(app, "app-id")
        assertTrue(OneSignalChoice.isInitialized())
    }

    @Test
    fun neverCrashInitFailsQuietlyOnABlankAppIdThenSucceeds() {
        val v2 = OneSignalImpV2()
        val listener = object : INotificationClickListener {}
        v2.notifications.addClickListener(listener)
        // A blank appId gives false and FAILED instead of an exception, and a later call is logged
        // as ignored with the gate's failure as its throwable.
        assertFalse(v2.initWithContext(app, ""))
        assertEquals(InitState.FAILED, v2.gate.state)
        assertFalse(v2.isInitialized)
        v2.notifications.removeNotification(1)
        val ignored = logs("'Notifications.removeNotification' ignored: initWithContext failed.").single()
        assertSame(v2.gate.failure, ignored.throwable)

        assertTrue(v2.initWithContext(app, "app-id"))
        assertTrue(v2.isInitialized)
        // The listener added before both attempts survives the failed one and is replayed on
        // success.
        assertEquals(setOf(listener), (v2.manager as NotificationsManager).clickListeners)
    }

    @Test
    fun legacyInitIsDirectAndItsNotificationsThrowBeforeIt() {
        val legacy = OneSignalImp()
        // Unlike the never-crash path, the legacy one throws on notifications access before init;
        // a whitespace-only appId counts as blank.
        val thrown = assertThrows(IllegalStateException::class.java) { legacy.notifications }
        assertTrue(thrown.message!!.contains("initWithContext"))
        assertFalse(legacy.initWithContext(app, " "))
        assertTrue(legacy.initWithContext(app, "app-id"))
        assertTrue(legacy.notifications is NotificationsManager)
    }
}
