/*
 * On click, shows the key names stored in the "cryptor_prefs" shared preferences in a long toast
 * on the debug overlay.
 */
package app.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import java.util.Set;

import cryptor.CryptorPrefs;
import kotlin.jvm.internal.Intrinsics;
import app.core.AutofillOptions;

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
        AutofillOptions sdkOptions = this.sdkOptions;

        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(sdkOptions, "$sdkOptions");

        // getContext() returns null once the fragment is detached; the Kotlin check then throws
        // instead of passing null on.
        Context ctx = fragment.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "context");
        // cryptorPrefsName() runs before the preferences are read.
        sdkOptions.cryptorPrefsName();

        SharedPreferences prefs = CryptorPrefs.getPreferences(ctx, "cryptor_prefs");
        // Only the key set is shown, never the values, and an empty preferences file shows "[]".
        Set<String> keyset = prefs.getAll().keySet();
        Toast.makeText(fragment.getContext(), keyset.toString(), Toast.LENGTH_LONG).show();
    }
}
