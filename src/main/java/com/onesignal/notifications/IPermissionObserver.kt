package com.onesignal.notifications

/** Observes the notification permission. */
interface IPermissionObserver
