/*
 * Builds an auto-fill prompt by inflating the enable_auto_fill layout and checking that every
 * required child view exists. It wraps the four children it keeps in an EnableAutoFillBinding.
 * Initialisation then sets the info text to a string formatted around the app name and gives
 * click-listener objects to the info text and both buttons, each constructed with this view.
 * Finally it adds the inflated root as this FrameLayout's child. The three public callbacks start
 * null, and nothing in this class assigns them.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.elrilio.android.sdk.R
import databinding.EnableAutoFillBinding
import app.pin.HelpLinkClickListener
import app.pin.LayoutClickListener
import app.pin.MultiClickListener
import androidx.viewbinding.ViewBindings as ViewFinder

/**
 * Passes 0 as the default style attribute, so only the XML attributes and the theme style the
 * frame.
 */
class EnableAutoFillView(context: Context, attributeSet: AttributeSet?): FrameLayout(context, attributeSet, 0) {

    private val binding: EnableAutoFillBinding

    /**
     * Optional callback, null until assigned.
     */
    var textListener: ((String) -> Unit)? = null

    var enableListener: (() -> Unit)? = null

    var laterListener: (() -> Unit)? = null

    init {
        // The layout is inflated with no parent and not attached. It only joins this view through
        // the addView call at the end of init.
        val view = LayoutInflater.from(context).inflate(R.layout.enable_auto_fill, null, false)

        // Every required view of the layout must exist; a missing one fails with its resource name
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Only enableButton, laterButton, infoText and logoView are kept. The other lookups exist
        // only to fail early when the layout lacks those views.
        val enableButton = ViewFinder.findChildViewById<MaterialButton>(view, R.id.enable_button)
            ?: throw missingView(R.id.enable_button)
        ViewFinder.findChildViewById<ConstraintLayout>(view, R.id.enable_auto_fill_content) ?: throw missingView(R.id.enable_auto_fill_content)
        ViewFinder.findChildViewById<TextView>(view, R.id.enable_auto_fill_title) ?: throw missingView(R.id.enable_auto_fill_title)
        ViewFinder.findChildViewById<TextView>(view, R.id.enable_auto_fill_description) ?: throw missingView(R.id.enable_auto_fill_description)
        ViewFinder.findChildViewById<ImageView>(view, R.id.enable_auto_fill_image) ?: throw missingView(R.id.enable_auto_fill_image)
        ViewFinder.findChildViewById<ConstraintLayout>(view, R.id.enable_auto_fill_buttons) ?: throw missingView(R.id.enable_auto_fill_buttons)
        val laterButton = ViewFinder.findChildViewById<MaterialButton>(view, R.id.later_button)
            ?: throw missingView(R.id.later_button)
        ViewFinder.findChildViewById<TextView>(view, R.id.enable_auto_fill_hint) ?: throw missingView(R.id.enable_auto_fill_hint)
        val infoText = ViewFinder.findChildViewById<TextView>(view, R.id.info_text)
            ?: throw missingView(R.id.info_text)
        val logoView = ViewFinder.findChildViewById<Button>(view, R.id.logo_view)
            ?: throw missingView(R.id.logo_view)

        // The cast requires the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException here.
        binding = EnableAutoFillBinding(
            view as FrameLayout,
            enableButton,
            laterButton,
            infoText,
            logoView
        )

        val appName = resources.getString(R.string.app_name)
        // The app name is passed as the format argument of the enable_auto_fill_info string.
        val infoTextString = resources.getString(R.string.enable_auto_fill_info, appName)
        binding.infoText.text = infoTextString

        binding.infoText.setOnClickListener(
            HelpLinkClickListener(
                context,
                this
            )
        )
        binding.enableButton.setOnClickListener(MultiClickListener(this, 2))
        binding.laterButton.setOnClickListener(LayoutClickListener(this, 1))

        // Runs last, after every lookup and listener is set, so a layout with a missing view never
        // gets attached.
        addView(binding.root)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
