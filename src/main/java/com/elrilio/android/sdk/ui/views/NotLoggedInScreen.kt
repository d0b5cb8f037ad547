/*
 * Builds the not-logged-in screen by inflating its layout and checking each required child view.
 * It wraps the children in a NotLoggedInBinding and fills the try-application message and the
 * open-app button label with the app name. It then attaches a ScreenClickListener built with this
 * view to the button and adds the layout's root as this FrameLayout's child. The openAppListener
 * callback starts null and is not assigned here.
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
import androidx.constraintlayout.widget.Guideline
import bindings.NotLoggedInBinding
import com.elrilio.android.sdk.R
import app.pin.ScreenClickListener
import androidx.viewbinding.ViewBindings as ViewFinder

class NotLoggedInScreen(context: Context, attributeSet: AttributeSet?): FrameLayout(context, attributeSet) {

    private val binding: NotLoggedInBinding

    /**
     * Optional callback, null until assigned.
     */
    var openAppListener: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.not_logged_in_screen, null, false)
        // The layout's root must be a ConstraintLayout, otherwise this cast throws
        // ClassCastException before any view lookup runs.
        val layout = view as ConstraintLayout

        // Every required view of the layout must exist; a missing one fails with its resource name
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // The guideline is looked up only so that it can be checked and handed to the binding;
        // nothing else here uses it.
        val guideline = ViewFinder.findChildViewById<Guideline>(view, R.id.guideline)
            ?: throw missingView(R.id.guideline)
        val logoView = ViewFinder.findChildViewById<ImageView>(view, R.id.logo_view)
            ?: throw missingView(R.id.logo_view)
        val message = ViewFinder.findChildViewById<TextView>(view, R.id.message)
            ?: throw missingView(R.id.message)
        val openAppButton = ViewFinder.findChildViewById<Button>(view, R.id.open_app_button)
            ?: throw missingView(R.id.open_app_button)
        val tryApplication = ViewFinder.findChildViewById<TextView>(view, R.id.try_application)
            ?: throw missingView(R.id.try_application)

        // The same ConstraintLayout is passed as both of the binding's first two arguments.
        binding = NotLoggedInBinding(
            layout,
            layout,
            guideline,
            logoView,
            message,
            openAppButton,
            tryApplication
        )

        val appName = context.getString(R.string.app_name)
        // Here the app name is filled in by getString's format arguments.
        val resString = context.getString(R.string.not_logged_in_try_application, appName)
        binding.tryApplication.text = resString
        val openAppString = context.getString(R.string.OPEN_APP)
        // Here the app name is filled in by String.format, which requires the OPEN_APP string to
        // contain a matching placeholder.
        binding.openAppButton.text = String.format(openAppString, appName)

        binding.openAppButton.setOnClickListener(ScreenClickListener(this, 0))

        // Adds binding.container, one of the two arguments that both hold the inflated root, so
        // the whole layout becomes this frame's child.
        addView(binding.container)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
