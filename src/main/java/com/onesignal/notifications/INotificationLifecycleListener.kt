package com.onesignal.notifications

/** Listens to notifications shown while the app is in the foreground. */
interface INotificationLifecycleListener
