/*
 * Handles clicks for two screens chosen by kind. Kind 0 runs the not-logged-in screen's open-app
 * callback. Every other kind runs the pin screen's settings-button callback. Each callback is read
 * at click time and skipped when null. The layout must be the class its kind expects, or the cast
 * throws ClassCastException.
 */
package app.pin;

import android.view.View;
import android.widget.FrameLayout;

import com.elrilio.android.sdk.ui.views.NotLoggedInScreen;
import com.elrilio.android.sdk.ui.views.PinScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener shared by several views; {@code kind} selects the action.
 */
public final class ScreenClickListener implements View.OnClickListener {
    public final int kind;
    public final FrameLayout layout;

    public ScreenClickListener(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        switch (this.kind) {
            case 0:
                NotLoggedInScreen screen = (NotLoggedInScreen) this.layout;
                int mod = NotLoggedInScreen.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                Function0<Unit> callback = screen.getOpenAppListener();
                if (callback != null)
                    callback.invoke();
                break;
            default:
                // Any kind other than 0, not only 1, lands in this branch.
                PinScreen screen2 = (PinScreen) this.layout;
                int mod2 = PinScreen.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(screen2, "this$0");
                Function0<Unit> callback2 = screen2.getSettingsButtonListener();
                if (callback2 != null)
                    callback2.invoke();
                break;
        }
    }
}
