package app.pin;

import android.widget.CompoundButton;

import functions.StringCallback;
import intrinsics.KotlinIntrinsics;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final PinSettingsFragment fragment;

    public CheckChangeListener(PinSettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Forwards the new checked state to onCheckedCallback. If the callback is unset, the change is
     * only reflected by the switch itself.
     */
    @Override
    public final void onCheckedChanged(final CompoundButton button, final boolean z) {
        PinSettingsFragment frag = this.fragment;
        int i = PinSettingsFragment.DEFAULT_FLAG;
        KotlinIntrinsics.checkNotNullParameter(frag, "this$0");
        StringCallback callback = frag.onCheckedCallback;
        if (callback != null)
            callback.invoke(z);
    }
}
