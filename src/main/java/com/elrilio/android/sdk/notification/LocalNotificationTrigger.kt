package com.elrilio.android.sdk.notification

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import c1.r_2

class LocalNotificationTrigger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val compat = r_2(context)
        val notification =
            intent.getParcelableExtra<Notification>("notification.key")!!

        // If no id is sent, Integer.MIN_VALUE is used.
        val id = intent.getIntExtra(
            "notification.id",
            Integer.MIN_VALUE
        )

        // A missing extras bundle or a missing key both count as not true, so they take the direct
        // notify path.
        if (notification.extras?.getBoolean("android.support.useSideChannel") != true) {
            compat.a_5.notify(null, id, notification)
        } else {
            val sideChannelNotification = r_2.b_2(context.getPackageName(), id, notification)
            // The shared lock ensures that only one handler is created, even when several
            // receivers run at once.
            synchronized(r_2.e) {
                if (r_2.f == null) {
                    r_2.f = r_2.d_2(context.getApplicationContext())
                }
                r_2.f.b.obtainMessage(0, sideChannelNotification).sendToTarget()
            }
            // Removes any copy posted directly under the same id.
            compat.a_5.cancel(null, id)
        }
    }
}
