/*
 * Handles debug overlay clicks with three actions chosen by kind. Kind 0 toggles the panel's
 * visibility. Kind 1 launches VaultStatusCoroutine, and every other kind launches
 * CurrentScreenCoroutine, each on a new main scope.
 */
package app.pin;

import android.view.View;

import app.util.CoroutineHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final DebugOverlay fragment;

    public FragmentClickListener(DebugOverlay fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                DebugOverlay this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                View panel = this_.viewBinding.panel;

                // Hiding uses INVISIBLE rather than GONE, so the panel keeps its layout space. Any
                // state that is not VISIBLE, including GONE, becomes VISIBLE on the next click.
                if (panel.getVisibility() == View.VISIBLE)
                    panel.setVisibility(View.INVISIBLE);
                else
                    panel.setVisibility(View.VISIBLE);
                break;
            case 1:
                this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new VaultStatusCoroutine(this_), 3);
                break;
            default:
                this_ = this.fragment;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                CoroutineHelpers.launchCoroutine(kotlinx.coroutines.CoroutineScopeKt.MainScope(), null, new CurrentScreenCoroutine(this_), 3);
                break;
        }
    }
}
