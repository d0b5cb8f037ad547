package app.pin;

import android.view.View;

import app.util.CoroutineHelpers;
import intrinsics.KotlinIntrinsics;

/**
 * Kind 0 unlocks with the typed password; any other kind launches the logged-in check.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final DebugOverlay fragment;

    public ActionClickListener(DebugOverlay fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch(this.kind) {
            case 0:
                DebugOverlay fragment = this.fragment;
                KotlinIntrinsics.checkNotNullParameter(fragment, "this$0");
                // The password text is copied at click time and handed to the coroutine.
                String pwd = fragment.viewBinding.passwordInput.getText().toString();
                CoroutineHelpers.launchCoroutine(androidx.activity.o_2.h(), null, new UnlockVaultCoroutine(fragment, pwd, null), 3);
                break;

            default:
                fragment = this.fragment;
                KotlinIntrinsics.checkNotNullParameter(fragment, "this$0");
                CoroutineHelpers.launchCoroutine(androidx.activity.o_2.h(), null, new IsLoggedInCoroutine(fragment, null), 3);
                break;
        }
    }
}
