package app.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import java.util.Set;

import cryptor.CryptorPrefs;
import intrinsics.KotlinIntrinsics;
import sdkoptions.AutofillOptions;
import sdkoptions.PreferenceOptions;

/**
 * Debug action that shows the key names stored in the "cryptor_prefs" file as a toast.
 */
public final class PrefsDumpClickListener implements View.OnClickListener {
    public final DebugOverlay fragment;
    public final AutofillOptions sdkOptions;

    public PrefsDumpClickListener(DebugOverlay fragment, AutofillOptions sdkOptions) {
        this.fragment = fragment;
        this.sdkOptions = sdkOptions;
    }

    @Override
    public final void onClick(final View view) {
        DebugOverlay fragment = this.fragment;
        PreferenceOptions sdkOptions = this.sdkOptions;

        KotlinIntrinsics.checkNotNullParameter(fragment, "this$0");
        KotlinIntrinsics.checkNotNullParameter(sdkOptions, "$sdkOptions");

        Context ctx = fragment.getContext();
        KotlinIntrinsics.checkNotNullExpressionValue(ctx, "context");
        // refresh() runs before the preferences are read.
        sdkOptions.refresh();

        SharedPreferences prefs = CryptorPrefs.open(ctx, "cryptor_prefs");
        // Only key names are shown, never the stored values.
        Set<String> keyset = prefs.getAll().keySet();
        Toast.makeText(fragment.getContext(), keyset.toString(), Toast.LENGTH_LONG).show();
    }
}
