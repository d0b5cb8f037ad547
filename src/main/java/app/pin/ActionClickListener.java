/*
 * Handles clicks on the debug overlay, with kind choosing the action. Kind 0 reads the password
 * field and launches UnlockVaultCoroutine on a new main scope. Every other kind launches
 * IsLoggedInCoroutine there instead.
 */
package app.pin;

import android.view.View;

import app.util.CoroutineHelpers;
import kotlin.jvm.internal.Intrinsics;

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
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // The text is read at click time, so the coroutine gets exactly what was typed at
                // that moment.
                String pwd = fragment.viewBinding.passwordInput.getText().toString();
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new UnlockVaultCoroutine(fragment, pwd), 3);
                break;

            default:
                fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new IsLoggedInCoroutine(fragment), 3);
                break;
        }
    }
}
