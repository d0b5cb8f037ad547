/*
 * Handles debug overlay clicks with three actions chosen by kind. Kind 0 launches
 * RegionSetCoroutine on a new main scope. Kind 1 steps the stored autofill setting and refreshes
 * the overlay's root status. Every other kind logs the component in with credentials built from
 * literals.
 */
package app.pin;

import android.content.Context;
import android.view.View;

import app.model.Credentials;
import autofill.AutoFillPrefs;
import app.util.CoroutineHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final DebugOverlay fragment;

    public SettingsClickListener(DebugOverlay fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch(this.kind) {
            case 0:
                DebugOverlay this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new RegionSetCoroutine(this_), 3);
                break;

            case 1:
                this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                Context ctx = this_.getContext();
                Intrinsics.checkNotNullExpressionValue(ctx, "context");

                // Cycles the stored setting: unset -> false -> true -> unset
                Boolean autofillEnabled = AutoFillPrefs.get(ctx);
                if (autofillEnabled == null) {
                    // The context is fetched again before each write, and each fetch is
                    // null-checked. A detached fragment makes the check throw before the write
                    // happens.
                    ctx = this_.getContext();
                    Intrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, false);
                } else if (Intrinsics.areEqual(autofillEnabled, false)) {
                    ctx = this_.getContext();
                    Intrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, true);
                } else {
                    ctx = this_.getContext();
                    Intrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, null);
                }

                // This runs after the write, so the status reflects the new value.
                this_.showRootStatus();
                break;
            default:
                this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                String email = "demo.user@mail.example";
                // Both values come from literals, so every click logs in the same account.
                String pwd = "demo.user@mail.example" + email;
                // login receives a new Credentials object on each click.
                this_.getPwmComponent().login(new Credentials(email, pwd));
                break;
        }
    }
}
