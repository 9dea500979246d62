/*
 * Answers permission questions from Android's NotificationManager, cancels notifications through
 * it, and keeps registered observers and listeners in three sets. Permission is read fresh on each
 * access, so it follows the user's current settings. The sets are copy-on-write: adds and removes
 * may happen while another thread iterates, a set keeps insertion order, and a duplicate add keeps
 * a single entry.
 */
package com.onesignal.notifications.internal

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.IPermissionObserver
import java.util.concurrent.CopyOnWriteArraySet

/** The real notifications manager, over Android's [NotificationManager] of [context]. */
internal class NotificationsManager(private val context: Context) : INotificationsManager {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Held until removed.
    internal val permissionObservers = CopyOnWriteArraySet<IPermissionObserver>()
    internal val lifecycleListeners = CopyOnWriteArraySet<INotificationLifecycleListener>()
    internal val clickListeners = CopyOnWriteArraySet<INotificationClickListener>()

    override val permission: Boolean
        get() = notificationManager.areNotificationsEnabled()

    override val canRequestPermission: Boolean
        get() = !permission

    // Without the permission, opens the app's notification settings when [fallbackToSettings].
    override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
        // When the permission is already granted, this returns true at once without opening
        // settings.
        if (permission) return true
        if (fallbackToSettings) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application context,
            // which can't start an activity without it.
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Reads the permission again right after starting the settings screen instead of waiting
        // for the user, so it reports the state at return time.
        return permission
    }

    override fun removeNotification(id: Int) = notificationManager.cancel(id)

    override fun removeGroupedNotifications(group: String) {
        // Cancels by both tag and id, because posts with the same id but different tags are
        // separate notifications. For example, with 1 and 2 in group "g" and 3 in "other",
        // removing "g" leaves only 3.
        notificationManager.activeNotifications
            .filter { it.notification.group == group }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }

    override fun clearAllNotifications() = notificationManager.cancelAll()

    override fun addPermissionObserver(observer: IPermissionObserver) {
        permissionObservers.add(observer)
    }

    override fun removePermissionObserver(observer: IPermissionObserver) {
        permissionObservers.remove(observer)
    }

    override fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        lifecycleListeners.add(listener)
    }

    override fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener) {
        lifecycleListeners.remove(listener)
    }

    override fun addClickListener(listener: INotificationClickListener) {
        clickListeners.add(listener)
    }

    override fun removeClickListener(listener: INotificationClickListener) {
        clickListeners.remove(listener)
    }
}
