package app.pin

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import binding.PinSettingsBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.elrilio.android.sdk.R
import androidx.viewbinding.ViewBindings

/**
 * The settings dialog of the pin screen.
 */
public class PinSettingsFragment : DialogFragment() {

    /**
     * Stays null until onCreateView has found all required views.
     */
    var binding: PinSettingsBinding? = null

    /**
     * This callback is called when the dialog is cancelled.
     */
    public var onCancelCallback: (() -> Unit)? = null

    /**
     * This callback is called at the end of [onCreateView], once the view has been set up.
     */
    public var onReadyCallback: (() -> Unit)? = null

    /**
     * This callback is called when the user checks or unchecks the box.
     */
    public var onCheckedCallback: ((Boolean) -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val view = inflater.inflate(R.layout.fragment_pin_settings, container, false)

        // Each required child view is looked up in turn; the first missing one is reported.
        var id = R.id.pin_settings_button
        val button: MaterialButton? = ViewBindings.findChildViewById(view, R.id.pin_settings_button)
        if (button != null) {
            id = R.id.pin_settings_check_box
            val checkBox: MaterialCheckBox? = ViewBindings.findChildViewById(view, R.id.pin_settings_check_box)
            if (checkBox != null) {
                id = R.id.pin_settings_label
                val label: TextView? = ViewBindings.findChildViewById(view, R.id.pin_settings_label)
                if (label != null) {
                    binding = PinSettingsBinding(view as ConstraintLayout, button, checkBox, label)
                    dialog?.setTitle("Pin screen settings")
                    // Touching outside does not cancel; back press can still cancel and reach
                    // onCancel.
                    dialog?.setCanceledOnTouchOutside(false)

                    binding!!.button.setOnClickListener { dismiss() }
                    binding!!.checkBox.setOnCheckedChangeListener  { _, isChecked ->
                        onCheckedCallback?.let {
                            it(isChecked)
                        }
                    }

                    // Listeners are already attached, so a checkbox change made here also reaches
                    // onCheckedCallback.
                    onReadyCallback?.invoke()

                    return binding!!.root
                }
            }
        }

        // Reached only when a lookup returned null.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Called on cancel, not when the button calls dismiss().
     */
    override fun onCancel(dialog: DialogInterface) {
        onCancelCallback?.invoke()
    }

    public companion object {

        public const val DEFAULT_FLAG: Int = 0

    }

}
