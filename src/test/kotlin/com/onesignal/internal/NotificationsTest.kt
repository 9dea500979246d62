/*
 * Tests the never-crash notifications path under Robolectric: calls made before init are queued or
 * ignored and then replayed, the queue has a limit, a permission request waits for init, and the
 * real manager acts on the device's notifications. post adds a notification to the shadow
 * NotificationManager, activeIds lists what is still shown, and real casts the manager that init
 * created. Each test gets a fresh OneSignalImpV2.
 */
package com.onesignal.internal

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.util.Log
import com.onesignal.debug.LogLevel
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.internal.NotificationsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = app.getSystemService(NotificationManager::class.java)!!
    private val v2 = OneSignalImpV2()

    private fun post(id: Int, group: String) = device.notify(
        id,
        Notification.Builder(app, "default").setSmallIcon(android.R.drawable.ic_dialog_info).setGroup(group).build(),
    )

    private fun activeIds() = device.activeNotifications.map { it.id }.sorted()

    private fun real() = v2.manager as NotificationsManager

    @Test
    fun callsBeforeInitAreQueuedOrIgnoredAndReplayedInOrder() {
        Logging.setLogLevel(LogLevel.DEBUG)
        val first = object : INotificationLifecycleListener {}
        val second = object : INotificationLifecycleListener {}
        val kept = object : INotificationClickListener {}
        val cancelled = object : INotificationClickListener {}
        v2.notifications.addForegroundLifecycleListener(first)
        v2.notifications.addClickListener(kept)
        v2.notifications.addClickListener(cancelled)
        // Removing before init is expected to cancel the queued add, so only kept reaches the real
        // manager.
        v2.notifications.removeClickListener(cancelled)
        v2.notifications.addForegroundLifecycleListener(second)
        post(1, "g")
        // Removing a notification isn't queued: the call is logged at ERROR as ignored, and
        // notification 1 stays.
        v2.notifications.removeNotification(1)
        val ignored = ShadowLog.getLogsForTag("OneSignal").single { "Notifications.removeNotification" in it.msg }
        assertEquals(Log.ERROR, ignored.type)
        assertEquals(listOf(1), activeIds())

        assertTrue(v2.initWithContext(app, "app-id"))
        // Replay keeps call order, so first comes before second even with click calls made between
        // them.
        assertEquals(listOf(first, second), real().lifecycleListeners.toList())
        assertEquals(setOf(kept), real().clickListeners)
        // After init, the proxy forwards calls straight to the real manager.
        v2.notifications.removeClickListener(kept)
        assertTrue(real().clickListeners.isEmpty())
        v2.notifications.removeNotification(1)
        assertEquals(emptyList<Int>(), activeIds())
    }

    @Test
    fun queueHoldsAtMostOneHundredCalls() {
        // This is one call more than MAX_PENDING; the test expects the last call to be dropped
        // rather than any earlier one to be pushed out.
        val listeners = List(DeferredManager.MAX_PENDING + 1) { object : INotificationClickListener {} }
        listeners.forEach { v2.notifications.addClickListener(it) }
        v2.initWithContext(app, "app-id")
        assertEquals(DeferredManager.MAX_PENDING, real().clickListeners.size)
        assertFalse(listeners.last() in real().clickListeners)
    }

    @Test
    fun requestPermissionWaitsForInit() {
        // The proxy is built over its own gate and a local manager variable, so the test controls
        // when the manager appears.
        val gate = InitGate()
        var manager: INotificationsManager? = null
        val proxy = DeferredNotificationsManager(ManagerSource(gate, SdkOperation.NOTIFICATIONS) { manager })
        gate.tryStart()
        // requestPermission is expected to suspend while init is in progress instead of answering
        // at once.
        val answer = CompletableFuture.supplyAsync { runBlocking { proxy.requestPermission(false) } }
        Thread.sleep(200)
        assertFalse(answer.isDone)
        gate.runInit {
            // The true answer comes from this real manager, which the waiter reaches after the
            // SUCCESS completion.
            manager = NotificationsManager(app)
            gate.complete(InitState.SUCCESS)
            true
        }
        assertTrue(answer.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun managerAnswersFromAndActsOnTheDevicesNotifications() {
        v2.initWithContext(app, "app-id")
        // Turning the device permission off makes requestPermission take the settings path.
        shadowOf(device).setNotificationsEnabled(false)
        assertFalse(v2.notifications.permission)
        assertTrue(v2.notifications.canRequestPermission)
        // The result is false because the permission is read again right after the settings
        // activity starts, and the shadow only records that start.
        assertFalse(runBlocking { v2.notifications.requestPermission(true) })
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        post(1, "g")
        post(2, "g")
        // With groups "g" and "other", removing "g" must leave only 3, and clearing all must leave
        // none.
        post(3, "other")
        v2.notifications.removeGroupedNotifications("g")
        assertEquals(listOf(3), activeIds())
        v2.notifications.clearAllNotifications()
        assertEquals(emptyList<Int>(), activeIds())
    }
}
