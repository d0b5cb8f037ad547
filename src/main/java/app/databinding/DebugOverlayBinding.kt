package app.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.elrilio.android.R

/** The views of layout debug_overlay; fields, as in a generated binding, so Java reads them too. */
class DebugOverlayBinding(
    @JvmField val root: View,
    @JvmField val fab: View,
    @JvmField val scrollView: View,
    @JvmField val panel: View,
    @JvmField val rootMockButton: TextView,
    @JvmField val passwordInput: EditText,
    @JvmField val pinInput: EditText,
    @JvmField val optionSpinner: Spinner,
    @JvmField val componentActionButton: Button,
    @JvmField val closeButton: Button,
    @JvmField val fragmentButton: Button,
    @JvmField val componentButton: Button,
    @JvmField val settingsButton: Button,
    @JvmField val actionButton: Button,
    @JvmField val layoutButton: Button,
    @JvmField val multiButton: Button,
    @JvmField val prefsDumpButton: Button,
    @JvmField val overlayActionButton: Button,
    @JvmField val runActionButton: Button,
    @JvmField val overlayLayoutButton: Button,
    @JvmField val overlayMultiButton: Button,
    @JvmField val prefsButton: Button,
    @JvmField val notificationButton: Button,
    @JvmField val lastActionButton: Button
) {
    companion object {
        @JvmStatic
        fun bind(rootView: View): DebugOverlayBinding {
            fun <T : View> find(id: Int): T = ViewBindings.findChildViewById<T>(rootView, id)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))
            return DebugOverlayBinding(
                rootView,
                find(R.id.fab),
                find(R.id.scroll_view),
                find(R.id.panel),
                find(R.id.root_mock_button),
                find(R.id.password_input),
                find(R.id.pin_input),
                find(R.id.option_spinner),
                find(R.id.component_action_button),
                find(R.id.close_button),
                find(R.id.fragment_button),
                find(R.id.component_button),
                find(R.id.settings_button),
                find(R.id.action_button),
                find(R.id.layout_button),
                find(R.id.multi_button),
                find(R.id.prefs_dump_button),
                find(R.id.overlay_action_button),
                find(R.id.run_action_button),
                find(R.id.overlay_layout_button),
                find(R.id.overlay_multi_button),
                find(R.id.prefs_button),
                find(R.id.notification_button),
                find(R.id.last_action_button)
            )
        }
    }
}
