package com.onesignal.internal

import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.IPermissionObserver

/** Notifications proxy: works before load by deferring to the manager once it is available. */
internal class DeferredNotificationsManager(source: ManagerSource<INotificationsManager>) :
    DeferredManager<INotificationsManager>(source),
    INotificationsManager {
    // An unavailable manager is reported as "not granted".
    override val permission: Boolean
        get() = source.get("permission")?.permission ?: false

    /**
     * A manager that isn't available is reported as unable to request.
     */
    override val canRequestPermission: Boolean
        get() = source.get("canRequestPermission")?.canRequestPermission ?: false

    // Suspends until the manager is available, then defers to it; resolves false if there is none.
    override suspend fun requestPermission(fallbackToSettings: Boolean): Boolean =
        source.await("requestPermission")?.requestPermission(fallbackToSettings) ?: false

    // Display operations just need the loaded manager.
    override fun removeNotification(id: Int) {
        // These calls are never queued. If source.get yields null, the call is skipped.
        source.get("removeNotification")?.removeNotification(id)
    }

    override fun removeGroupedNotifications(group: String) {
        source.get("removeGroupedNotifications")?.removeGroupedNotifications(group)
    }

    override fun clearAllNotifications() {
        source.get("clearAllNotifications")?.clearAllNotifications()
    }

    // Observers and listeners are queued until the manager loads; removing one that is still
    // queued cancels its pending registration.
    override fun addPermissionObserver(observer: IPermissionObserver) =
        registerOrQueue("addPermissionObserver", observer) { it.addPermissionObserver(observer) }

    /**
     * The add name passed here must match the one used in addPermissionObserver, or a queued
     * registration won't be found and cancelled.
     */
    override fun removePermissionObserver(observer: IPermissionObserver) =
        unregisterOrCancel("removePermissionObserver", "addPermissionObserver", observer) {
            it.removePermissionObserver(observer)
        }

    override fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) =
        registerOrQueue("addForegroundLifecycleListener", listener) {
            it.addForegroundLifecycleListener(listener)
        }

    /**
     * Both member strings must stay in step with the add method's, since cancelling matches on the
     * name as well as the listener instance.
     */
    override fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener) =
        unregisterOrCancel("removeForegroundLifecycleListener", "addForegroundLifecycleListener", listener) {
            it.removeForegroundLifecycleListener(listener)
        }

    override fun addClickListener(listener: INotificationClickListener) =
        registerOrQueue("addClickListener", listener) { it.addClickListener(listener) }

    /**
     * Removing a listener whose add is still queued drops that add, so the manager never sees
     * either call.
     */
    override fun removeClickListener(listener: INotificationClickListener) =
        unregisterOrCancel("removeClickListener", "addClickListener", listener) {
            it.removeClickListener(listener)
        }
}
