package com.onesignal.internal

import android.content.Context
import com.onesignal.notifications.INotificationsManager

/**
 * The never-crash implementation: init runs through an [InitGate], and calls made before it
 * succeeds are queued or ignored with a log instead of throwing.
 */
class OneSignalImpV2 : OneSignalImpBase() {
    internal val gate = InitGate()

    @Volatile
    internal var manager: INotificationsManager? = null
        private set

    private val deferredNotifications =
        DeferredNotificationsManager(ManagerSource(gate, SdkOperation.NOTIFICATIONS) { manager })

    override val isInitialized: Boolean
        get() = gate.isSuccess

    override val notifications: INotificationsManager
        get() = deferredNotifications

    override fun initWithContext(context: Context, appId: String): Boolean {
        // None while an attempt runs or after success.
        if (!gate.tryStart()) return isInitialized
        // A blank appId returns false without completing, so runInit ends the attempt FAILED.
        return gate.runInit {
            val created = createNotifications(context, appId) ?: return@runInit false
            manager = created
            gate.complete(InitState.SUCCESS)
            deferredNotifications.replay(created)
            true
        }
    }
}
