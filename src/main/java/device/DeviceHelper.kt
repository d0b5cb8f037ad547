package device

import android.content.Context

/** The device the password manager component runs on, reached through the component's [context]. */
class DeviceHelper(val context: Context)
