package com.onesignal.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.onesignal.core.internal.features.FeatureManager
import com.onesignal.debug.LogLevel
import com.onesignal.features.FeatureFlag
import com.onesignal.internal.OneSignalChoice
import com.onesignal.notifications.INotificationClickListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The README's example: plays an app that uses the library, under Robolectric. It asserts
 * nothing and stays out of the test run; it prints what each call returned and what was logged.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun walk() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // A flag that an earlier run stored: the never-crash behaviour is rolled out to this device.
        app.getSharedPreferences(FeatureManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(FeatureFlag.SDK_NEVER_CRASH_ENABLED.key, true).commit()

        OneSignalChoice.consentGiven = true
        OneSignalChoice.debug.logLevel = LogLevel.DEBUG
        val oneSignal = OneSignalChoice.resolve(app)
        println("resolve -> ${oneSignal.javaClass.simpleName}, consentGiven -> ${oneSignal.consentGiven}")

        oneSignal.notifications.addClickListener(object : INotificationClickListener {})
        println("initWithContext(\"\") -> ${oneSignal.initWithContext(app, "")}")
        println("initWithContext(appId) -> ${oneSignal.initWithContext(app, "example-app-id")}")
        println("isInitialized -> ${OneSignalChoice.isInitialized()}")

        val device = app.getSystemService(NotificationManager::class.java)!!
        for (id in 1..2) {
            device.notify(
                id,
                Notification.Builder(app, "news").setSmallIcon(android.R.drawable.ic_dialog_info).setGroup("news").build(),
            )
        }
        println("posted -> ${device.activeNotifications.size} notifications")
        oneSignal.notifications.removeGroupedNotifications("news")
        println("removeGroupedNotifications(\"news\") -> ${device.activeNotifications.size} left")
    }
}
