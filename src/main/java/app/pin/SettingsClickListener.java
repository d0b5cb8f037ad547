package app.pin;

import android.content.Context;
import android.view.View;

import auth.Credentials;
import autofill.AutoFillPrefs;
import app.util.CoroutineHelpers;
import intrinsics.KotlinIntrinsics;

/**
 * Debug overlay buttons. Kind 0 launches the region change, kind 1 cycles the autofill preference,
 * and any other kind logs in with fixed credentials.
 */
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
                KotlinIntrinsics.checkNotNullParameter(this_, "this$0");
                CoroutineHelpers.launchCoroutine(androidx.activity.o_2.h(), null, new RegionSetCoroutine(this_, null), 3);
                break;

            case 1:
                this_ = this.fragment;
                KotlinIntrinsics.checkNotNullParameter(this_, "this$0");
                Context ctx = this_.getContext();
                KotlinIntrinsics.checkNotNullExpressionValue(ctx, "context");

                // Cycles the stored setting: unset -> false -> true -> unset
                Boolean autofillEnabled = AutoFillPrefs.get(ctx);
                if (autofillEnabled == null) {
                    ctx = this_.getContext();
                    KotlinIntrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, false);
                } else if (KotlinIntrinsics.areEqual(autofillEnabled, false)) {
                    ctx = this_.getContext();
                    KotlinIntrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, true);
                } else {
                    ctx = this_.getContext();
                    KotlinIntrinsics.checkNotNullExpressionValue(ctx, "context");
                    AutoFillPrefs.set(ctx, null);
                }

                // Runs after whichever write was made above, so it sees the updated preference.
                this_.showRootStatus();
                break;
            default:
                this_ = this.fragment;
                KotlinIntrinsics.checkNotNullParameter(this_, "this$0");
                String email = "demo.user@mail.example";
                // The password is the email string repeated twice.
                String pwd = "demo.user@mail.example" + email;
                this_.getPwmComponent().login(new Credentials(email, pwd));
                break;
        }
    }
}
