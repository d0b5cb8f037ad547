/*
 * Handles clicks with three actions chosen by kind, each casting layout to a different view. Kind
 * 0 runs the page function callWhenNativeBackButton in the component's web view. Kind 1 runs the
 * autofill view's later callback. Any other kind tells the pin screen that a pin entry failed.
 */
package app.pin;

import android.view.View;
import android.widget.FrameLayout;

import com.elrilio.android.sdk.PasswordManagerComponent;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;
import com.elrilio.android.sdk.ui.views.PinScreen;

import app.bridge.NoOpValueCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener shared by several views; {@code kind} selects the action.
 */
public final class LayoutClickListener implements View.OnClickListener {
    public final int kind;
    public final FrameLayout layout;

    public LayoutClickListener(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                // A kind that does not match the layout's actual class throws ClassCastException
                // at this cast.
                PasswordManagerComponent component = (PasswordManagerComponent) this.layout;
                Intrinsics.checkNotNullParameter(component, "$component");

                // evaluateJavascript runs asynchronously. The script's result goes to
                // NoOpValueCallback.DEFAULT and is not read here.
                component.getWebInterface().getWebView().evaluateJavascript("window.callWhenNativeBackButton()", NoOpValueCallback.DEFAULT);

                break;
            case 1:
                EnableAutoFillView this_ = (EnableAutoFillView) this.layout;
                int defaultValue = EnableAutoFillView.DEFAULT_VALUE;

                Intrinsics.checkNotNullParameter(this_, "this$0");
                // The later listener is read at click time, and a null listener makes the click a
                // no-op.
                Function0<Unit> callback = this_.getLaterListener();
                if (callback != null)
                    callback.invoke();
                break;
            default:
                PinScreen screen = (PinScreen) this.layout;
                int mod = PinScreen.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                // Unlike the other kinds, this calls the screen directly rather than a stored
                // callback, so a click always has an effect.
                screen.onPinEntryFailed();
                break;
        }
    }
}
