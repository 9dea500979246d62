package com.onesignal.notifications

/** Listens to clicks on notifications. */
interface INotificationClickListener
