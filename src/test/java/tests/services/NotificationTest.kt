/*
 * Checks scheduled notifications through the alarm and notification shadows. scheduleNotification
 * sets an alarm at the given time, and firing that alarm makes the app's receiver post the
 * notification. Tapping the notification starts MainActivity with the redirect as an extra. The
 * shadows are fetched through getters, so every use reads the current application's services.
 */
package tests.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import com.elrilio.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import testsupport.Page

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * at is the trigger time in epoch milliseconds; redirect travels in userInfo.redirectUrl.
     */
    private fun schedule(activity: MainActivity, at: Long, redirect: String) = Page.send(
        activity, "scheduleNotification",
        """{"title":"Expiring","content":"Check it","at":$at,"userInfo":{"redirectUrl":"$redirect"}}"""
    )

    /** The alarm goes off: its broadcast reaches the manifest's receiver. */
    private fun fire(alarm: Int = 0) {
        // Picks the alarm by its index in the scheduled list; idling lets the broadcast reach the
        // receiver and post the notification.
        alarms.fireAlarm(alarms.scheduledAlarms[alarm])
        AppHarness.idle()
    }

    @Test
    fun scheduledNotificationIsPostedAndItsTapOpensTheRedirect() {
        val activity = AppHarness.startMain().get()
        // One minute ahead, so the alarm lies in the future when it is scheduled.
        val at = System.currentTimeMillis() + 60_000
        schedule(activity, at, "/accounts/7")
        assertEquals(listOf(at), alarms.scheduledAlarms.map { it.triggerAtTime })
        fire()
        val posted = notifications.allNotifications.single()
        assertEquals("Expiring", shadowOf(posted).contentTitle)
        // Sending the content intent plays the user's tap. The started activity is read from the
        // application's shadow because it is started outside the activity.
        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/accounts/7", tap.getStringExtra("redirectUrl"))
    }

    @Test
    fun removeCancelsOneAlarmOrPostedNotificationAndRemoveAllTheRest() {
        val activity = AppHarness.startMain().get()
        val at = System.currentTimeMillis() + 60_000
        schedule(activity, at, "/a")
        schedule(activity, at + 5_000, "/b")
        schedule(activity, at + 10_000, "/c")
        fire(0)
        // The id is the first trigger time in whole seconds; for example, an at of 61_500 ms gives
        // id 61.
        Page.send(activity, "removeNotification", """{"id":${at / 1000}}""")
        assertEquals(0, notifications.size())
        assertEquals(2, alarms.scheduledAlarms.size)
        Page.send(activity, "removeAllNotifications")
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
