/*
 * On each click, schedules a local notification through the debug overlay's session manager,
 * passing the main activity class taken from the autofill options.
 */
package app.pin;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import app.core.AutofillOptions;
import app.notifications.LocalNotification;

public final class NotificationClickListener implements View.OnClickListener {
    public final DebugOverlay fragment;
    public final LocalNotification localNotification;
    public final AutofillOptions sdkOptions;

    public NotificationClickListener(DebugOverlay fragment, LocalNotification localNotification, AutofillOptions sdkOptions) {
        this.fragment = fragment;
        this.localNotification = localNotification;
        this.sdkOptions = sdkOptions;
    }

    @Override
    public final void onClick(final View view) {
        DebugOverlay overlay = this.fragment;
        LocalNotification n = this.localNotification;
        AutofillOptions opts = this.sdkOptions;

        // The three values fixed at construction are checked for null on every click; a null value
        // throws before anything is scheduled.
        Intrinsics.checkNotNullParameter(overlay, "this$0");
        Intrinsics.checkNotNullParameter(n, "$localNotification");
        Intrinsics.checkNotNullParameter(opts, "$sdkOptions");

        // The class is read on every click rather than once at construction, so each notification
        // uses the current options.
        overlay.getSessionManager().schedule(n, opts.mainActivityClass());
    }
}
