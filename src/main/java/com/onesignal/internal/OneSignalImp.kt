/*
 * Initializes directly on the first call with a usable appId and keeps the notifications manager
 * it creates; being initialized just means that manager exists.
 */
package com.onesignal.internal

import android.content.Context
import com.onesignal.notifications.INotificationsManager

/** The legacy implementation: initializes directly, and its parts can't be used before that. */
class OneSignalImp : OneSignalImpBase() {
    @Volatile
    private var manager: INotificationsManager? = null

    override val isInitialized: Boolean
        get() = manager != null

    override val notifications: INotificationsManager
        get() = manager ?: throw IllegalStateException("Must call 'initWithContext' before using notifications")

    @Synchronized
    override fun initWithContext(context: Context, appId: String): Boolean {
        // The method is synchronized, so concurrent calls create at most one manager; a blank
        // appId leaves it null, so a later call can try again.
        if (manager == null) manager = createNotifications(context, appId)
        return isInitialized
    }
}
