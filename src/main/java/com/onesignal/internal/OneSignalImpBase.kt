/*
 * Holds the consent and GMS-prompt values that both implementations share, and builds the
 * notifications manager their init uses. The suspend getters and setters read and write the same
 * volatile properties as the plain ones, so a write made either way is seen the other way.
 */
package com.onesignal.internal

import android.content.Context
import com.onesignal.IOneSignal
import com.onesignal.debug.internal.logging.Logging
import com.onesignal.notifications.INotificationsManager
import com.onesignal.notifications.internal.NotificationsManager

/** What [OneSignalImp] and [OneSignalImpV2] share: the consent and GMS-prompt values and init's work. */
abstract class OneSignalImpBase : IOneSignal {
    @Volatile
    override var consentRequired: Boolean = false

    @Volatile
    override var consentGiven: Boolean = false

    @Volatile
    override var disableGMSMissingPrompt: Boolean = false

    override suspend fun getConsentRequired(): Boolean = consentRequired

    override suspend fun setConsentRequired(required: Boolean) {
        consentRequired = required
    }

    override suspend fun getConsentGiven(): Boolean = consentGiven

    override suspend fun setConsentGiven(value: Boolean) {
        consentGiven = value
    }

    override suspend fun getDisableGMSMissingPrompt(): Boolean = disableGMSMissingPrompt

    override suspend fun setDisableGMSMissingPrompt(value: Boolean) {
        disableGMSMissingPrompt = value
    }

    /** Creates the notifications manager for [appId], or logs why not and returns null. */
    protected fun createNotifications(context: Context, appId: String): INotificationsManager? {
        // isBlank treats empty and whitespace-only ids alike: both "" and " " log an error and
        // return null, which each implementation's init treats as a failed attempt.
        if (appId.isBlank()) {
            Logging.error("OneSignal: initWithContext needs a valid appId, got '$appId'")
            return null
        }
        // Passes the application context rather than the caller's, so the manager holds a context
        // that lives as long as the app.
        return NotificationsManager(context.applicationContext)
    }
}
