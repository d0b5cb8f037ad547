/*
 * A status row with an icon and a title. The pin_verification_view layout is inflated and its four
 * children are bound by hand into a PinVerificationBinding, which throws when any child is
 * missing. The show methods switch the row between error, success and warning by making exactly
 * one icon visible and picking the title colour, using errorColor only for error. It starts in the
 * success state, and setFailed, setPassed and setNeutral map onto showError, showSuccess and
 * showWarning.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import bindings.PinVerificationBinding
import com.elrilio.android.sdk.R
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

class PinVerification(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private val binding = with(LayoutInflater.from(context).inflate(
        R.layout.pin_verification_view,
        null,
        false
    )) {
        val warningIcon = ViewBindings.findChildViewById<ImageView>(this, R.id.pin_verification_warning)
        val errorIcon = ViewBindings.findChildViewById<ImageView>(this, R.id.pin_verification_error)
        val successIcon = ViewBindings.findChildViewById<ImageView>(this, R.id.pin_verification_success)
        val title = ViewBindings.findChildViewById<TextView>(this, R.id.pin_verification_title)
        // After this check, the four views are smart-cast to non-null for the binding constructor.
        if (warningIcon == null || errorIcon == null || successIcon == null || title == null) {
            // Reports the first child view that could not be found
            val missingId = when {
                warningIcon == null -> R.id.pin_verification_warning
                errorIcon == null -> R.id.pin_verification_error
                successIcon == null -> R.id.pin_verification_success
                else -> R.id.pin_verification_title
            }
            // getResourceName turns the id into its full package:id/name form, so the message
            // names the view rather than a bare number.
            val resourceName = resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }
        // The cast assumes the layout's root is a LinearLayout; any other root throws
        // ClassCastException here.
        PinVerificationBinding(this as LinearLayout, warningIcon, errorIcon, successIcon, title)
    }

    val errorColor = ContextCompat.getColor(context, R.color.red_300)
    val textColor = ContextCompat.getColor(context, R.color.color_contrast)

    init {
        // The root was inflated without a parent, so it is attached here before the initial state
        // is applied.
        addView(binding.root)
        showSuccess()
    }

    fun showError() {
        with(binding) {
            errorIcon.visibility = View.VISIBLE
            successIcon.visibility = View.GONE
            warningIcon.visibility = View.GONE
            title.setTextColor(errorColor)
        }
    }

    fun showSuccess() {
        with(binding) {
            errorIcon.visibility = View.GONE
            successIcon.visibility = View.VISIBLE
            warningIcon.visibility = View.GONE
            title.setTextColor(textColor)
        }
    }

    fun showWarning() {
        with(binding) {
            errorIcon.visibility = View.GONE
            successIcon.visibility = View.GONE
            warningIcon.visibility = View.VISIBLE
            title.setTextColor(textColor)
        }
    }

    fun setTitle(title: String) {
        binding.title.text = title
    }

    /** The row's title, in property form. */
    internal var title: String
        get() = binding.title.text.toString()
        set(title) = setTitle(title)

    // The names PinEntryHandler judges a PIN rule with: failed, passed, or not judged yet.
    fun setFailed() = showError()

    fun setPassed() = showSuccess()

    fun setNeutral() = showWarning()
}
