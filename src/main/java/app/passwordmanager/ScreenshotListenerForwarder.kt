/*
 * Passes the allow-screenshots flag to the component's listener, and does nothing when that
 * listener is null.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponent

class ScreenshotListenerForwarder(private val component: PasswordManagerComponent) : (Boolean) -> Unit {
    override operator fun invoke(shouldAllow: Boolean) {
        component.enableScreenshotListener?.invoke(shouldAllow);
    }
}
