/*
 * Posts the Notification carried under "notification.key" with the id from "notification.id",
 * which falls back to Integer.MIN_VALUE when absent; if the notification extra is missing, the !!
 * throws.
 */
package com.elrilio.android.sdk.notification

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

class LocalNotificationTrigger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val compat = NotificationManagerCompat.from(context)
        val notification =
            intent.getParcelableExtra<Notification>("notification.key")!!

        val id = intent.getIntExtra(
            "notification.id",
            Integer.MIN_VALUE
        )

        compat.notify(id, notification)
    }
}
