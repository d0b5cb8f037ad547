/*
 * Forwards each checked-state change of a compound button to the fragment's checked callback,
 * passing the new state.
 */
package app.pin;

import android.widget.CompoundButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final PinSettingsFragment fragment;

    public CheckChangeListener(PinSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton button, final boolean z) {
        PinSettingsFragment frag = this.fragment;
        int i = PinSettingsFragment.DEFAULT_FLAG;
        Intrinsics.checkNotNullParameter(frag, "this$0");
        // The callback is fetched on every change, so one set after construction is still used.
        // When none is set, the change is ignored.
        Function1<Boolean, Unit> callback = frag.getOnCheckedCallback();
        if (callback != null)
            callback.invoke(z);
    }
}
