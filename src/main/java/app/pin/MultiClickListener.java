/*
 * Shares one click listener across five actions chosen by kind, each casting target to its own
 * type. Kind 0 launches SetPasswordCoroutine with the overlay's pin field text. Kind 1 calls the
 * component's onResume. Kinds 2 and 3 run the autofill view's enable callback and the pin screen's
 * logout callback. Every other kind cancels the settings fragment's dialog. Target and kind must
 * agree, or the cast throws ClassCastException.
 */
package app.pin;

import android.app.Dialog;
import android.view.View;

import com.elrilio.android.sdk.PasswordManagerComponent;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;
import com.elrilio.android.sdk.ui.views.PinScreen;

import kotlin.Unit;
import app.util.CoroutineHelpers;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener shared by several views; {@code kind} selects the action.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View v) {
        switch (this.kind) {
            case 0:
                DebugOverlay fragment = (DebugOverlay) this.target;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // The text is captured before launch, so edits made while the coroutine runs do
                // not reach it.
                String pwd = fragment.viewBinding.pinInput.getText().toString();
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new SetPasswordCoroutine(fragment, pwd), 3);
                break;
            case 1:
                PasswordManagerComponent component = (PasswordManagerComponent) this.target;
                Intrinsics.checkNotNullParameter(component, "$component");
                component.onResume();
                break;
            case 2:
                EnableAutoFillView this_ = (EnableAutoFillView) this.target;
                int defaultValue = EnableAutoFillView.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                // This callback, and the logout callback in kind 3, are read at click time and
                // skipped when null.
                Function0<Unit> callback = this_.getEnableListener();
                if (callback != null)
                    callback.invoke();
                break;
            case 3:
                PinScreen screen = (PinScreen) this.target;
                int mod = PinScreen.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                Function0<Unit> callback2 = screen.getLogoutListener();
                if (callback2 != null)
                    callback2.invoke();
                break;
            default:
                PinSettingsFragment fragment_ = (PinSettingsFragment) this.target;

                int i = PinSettingsFragment.DEFAULT_FLAG;
                Intrinsics.checkNotNullParameter(fragment_, "this$0");
                // Cancels only when the dialog is set; otherwise the click has no effect.
                Dialog dialog = fragment_.getDialog();
                if (dialog != null)
                    dialog.cancel();
                break;
        }
    }
}
