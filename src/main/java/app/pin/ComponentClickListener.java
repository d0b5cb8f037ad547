/*
 * Reuses one click listener for three targets, with kind deciding how target is cast and what
 * runs. Kind 0 opens an SSO window on a component with a fixed script. Kind 1 runs a fingerprint
 * dialog's confirm callback. Any other kind runs a pin screen's reset callback. Target and kind
 * must agree, or the cast throws ClassCastException.
 */
package app.pin;

import android.view.View;

import com.elrilio.android.sdk.PasswordManagerComponent;
import com.elrilio.android.sdk.ui.views.PinScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener shared by several views; {@code kind} selects the action.
 */
public final class ComponentClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ComponentClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View v) {
        switch (this.kind) {
            case 0:
                PasswordManagerComponent component = (PasswordManagerComponent) this.target;
                Intrinsics.checkNotNullParameter(component, "$component");

                // The script calls the page's native bridge with a login URL and a redirect
                // prefix. It then shows the resolved value as JSON in an alert, or "Rejected" when
                // the promise rejects.
                String script = "window.Services[\"default\"].MobileService.executeNativeCall('handleSSOWindow', {\n" +
                        "  url: 'https://sso.example',\n" +
                        "  redirectUrlPrefix: 'https://portal.example/personal'\n" +
                        "}).then((v) => {\n" +
                        "  alert(JSON.stringify(v))\n" +
                        "}).catch(() => {\n" +
                        "  alert(\"Rejected\")\n" +
                        "})";

                component.openSsoWindow(script, null);
                break;
            case 1:
                FingerprintDialogFragment frag = (FingerprintDialogFragment) this.target;

                int i = FingerprintDialogFragment.defaultFlag;
                Intrinsics.checkNotNullParameter(frag, "this$0");
                // The callbacks in this branch and the default one are read at click time; a null
                // callback makes the click do nothing.
                Function0<Unit> confirmCallback = frag.getConfirmCallback();
                if (confirmCallback != null) {
                    confirmCallback.invoke();
                }
                break;
            default:
                PinScreen screen = (PinScreen) this.target;
                int mod = PinScreen.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                Function0<Unit> callback = screen.getResetPinListener();
                if (callback != null)
                    callback.invoke();
                break;
        }
    }
}
