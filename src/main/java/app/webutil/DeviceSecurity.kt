package app.webutil

import android.app.KeyguardManager
import android.content.Context
import android.os.Build

class DeviceSecurity {
    companion object {
        /**
         * JvmStatic lets Java callers write DeviceSecurity.isDeviceSecure(context) without going
         * through Companion.
         */
        @JvmStatic
        fun isDeviceSecure(context: Context): Boolean {
            // A secure device has a screen lock such as a PIN or password set up.
            // Below API 23 (Android 6.0), which has no isDeviceSecure, the device counts as unsecure.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                false
            } else {
                (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?)?.isDeviceSecure ?: false
            }
        }
    }
}
