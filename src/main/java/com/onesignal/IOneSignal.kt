package com.onesignal

import android.content.Context
import com.onesignal.notifications.INotificationsManager

/** The SDK as an app holds it; [com.onesignal.internal.OneSignalChoice] picks the implementation. */
interface IOneSignal {
    /** True once [initWithContext] has succeeded. */
    val isInitialized: Boolean

    var consentRequired: Boolean

    var consentGiven: Boolean

    var disableGMSMissingPrompt: Boolean

    val notifications: INotificationsManager

    /** Initializes the SDK for [appId]; returns whether it is initialized. */
    fun initWithContext(context: Context, appId: String): Boolean

    suspend fun getConsentRequired(): Boolean

    suspend fun setConsentRequired(required: Boolean)

    suspend fun getConsentGiven(): Boolean

    suspend fun setConsentGiven(value: Boolean)

    suspend fun getDisableGMSMissingPrompt(): Boolean

    suspend fun setDisableGMSMissingPrompt(value: Boolean)
}
