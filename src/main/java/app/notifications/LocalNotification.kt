package app.notifications

/** A notification the web client schedules: shown at [at] (epoch ms); a tap opens [redirectTo]. */
data class LocalNotification(val title: String, val content: String, val at: Long, val redirectTo: String)
