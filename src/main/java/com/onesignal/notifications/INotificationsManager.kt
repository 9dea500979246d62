package com.onesignal.notifications

/** The SDK's notifications: permission, the device's notifications, observers and listeners. */
interface INotificationsManager {
    /** Whether the app may show notifications. */
    val permission: Boolean

    /** Whether asking for the permission can still change it. */
    val canRequestPermission: Boolean

    suspend fun requestPermission(fallbackToSettings: Boolean): Boolean

    fun removeNotification(id: Int)

    fun removeGroupedNotifications(group: String)

    fun clearAllNotifications()

    fun addPermissionObserver(observer: IPermissionObserver)

    fun removePermissionObserver(observer: IPermissionObserver)

    fun addForegroundLifecycleListener(listener: INotificationLifecycleListener)

    fun removeForegroundLifecycleListener(listener: INotificationLifecycleListener)

    fun addClickListener(listener: INotificationClickListener)

    fun removeClickListener(listener: INotificationClickListener)
}
