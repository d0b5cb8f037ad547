/*
 * Navigates the web view to the URL held from a notification, but only when one is pending and the
 * user is logged in. Otherwise the URL stays pending for a later call.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/** Opens the URL received from a notification once the user is logged in. */
internal suspend fun PasswordManagerComponentWithPin.openUrlFromNotification() {
    val url = urlFromIntent ?: return
    if (!viewBinding.component.isLoggedIn()) return
    if (capturedAccount != null) {
        // The script removes any existing style element with this id before appending, so repeated
        // calls never stack styles.
        viewBinding.component.webView.evaluateJavascript(
            "var style = document.createElement('style'); style.innerHTML = '.navigation-top-navbar-wrapper{ display: none; } .navigation-content{ height: 100% !important; }'; style.id = 'android-navigation-disabler';if(!document.getElementById('android-navigation-disabler')){document.head.appendChild(style);}else{document.head.removeChild(document.getElementById(\"android-navigation-disabler\"));document.head.appendChild(style);}",
            null
        )
    }
    // The URL is cleared before navigating, so each URL is opened once.
    urlFromIntent = null
    viewBinding.component.navigate(url)
}
