/*
 * Drives a four-digit PIN screen in one of three modes: create, re-enter and verify. show() sets
 * the mode, account text, button visibility and status message, and clears the keyboard and
 * indicator. Keyboard changes go to a PinEntryHandler that receives this screen, and it reaches
 * the screen's views through viewBinding and its state through the public fields. onPinEntryFailed
 * reacts by mode: a failed re-entry falls back to create, and each failed verification raises an
 * attempt counter stored in default SharedPreferences, shakes the indicator and eventually calls
 * logoutListener. screenType, titleInfo, currentPin and skipAllowed are the state that show()
 * writes and the other methods read.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daimajia.androidanimations.library.BaseViewAnimator
import com.nineoldandroids.animation.Animator
import com.google.android.material.button.MaterialButton
import com.elrilio.android.sdk.R
import com.elrilio.android.sdk.ui.components.PinIndicator
import com.elrilio.android.sdk.ui.components.PinVerification
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard
import databinding.PinScreenBinding
import androidx.core.content.ContextCompat
import com.daimajia.androidanimations.library.attention.ShakeAnimator
import layouts.ComponentSettings
import app.pin.ComponentClickListener
import app.pin.LayoutClickListener
import app.pin.MultiClickListener
import app.pin.PinEntryHandler
import app.pin.ScreenClickListener
import app.model.Credentials
import androidx.preference.PreferenceManager
import com.nineoldandroids.view.animation.AnimatorProxy
import app.support.ClickListener
import androidx.viewbinding.ViewBindings as ViewFinder

class PinScreen(context: Context, attributeSet: AttributeSet?): FrameLayout(context, attributeSet, 0) {

    /**
     * CREATE and REENTER form the setup flow, since a failure or showPreviousStep in REENTER
     * returns to CREATE. Only VERIFY counts failed attempts.
     */
    enum class ScreenType {
        CREATE,
        REENTER,
        VERIFY
    }

    private val binding: PinScreenBinding

    /** The screen's views, for PinEntryHandler. */
    val viewBinding: PinScreenBinding get() = binding

    /**
     * Set through setCreatePinListener and setVerifyPinListener (or directly within the module);
     * both start null.
     */
    internal var createPinListener: ((String, Credentials) -> Unit)? = null

    /**
     * Unlike createPinListener, this one accepts null credentials.
     */
    internal var verifyPinListener: ((String, Credentials?) -> Unit)? = null

    var logoClickListener: (() -> Unit)? = null

    var logoutListener: (() -> Unit)? = null

    var resetPinListener: (() -> Unit)? = null

    /**
     * When this is null, show() and onPinEntryFailed skip every mode-specific step; show() still
     * runs its common resets.
     */
    var screenType: ScreenType? = null

    var titleInfo: Credentials? = null

    /**
     * Cleared by hide(), show(CREATE) and show(VERIFY), and by failures in CREATE and VERIFY.
     * show(REENTER) leaves it unchanged, so a value stored before the switch to REENTER is still
     * there afterwards.
     */
    var currentPin: String? = null

    /**
     * The "= false" initialiser writes the backing field without calling this setter, so the
     * setter never touches binding before init has created it.
     */
    var biometryEnabled: Boolean = false
        set(value) {
            field = value
            if (biometryEnabled) {
                binding.biometryButton.visibility = View.VISIBLE
            } else {
                binding.biometryButton.visibility = View.GONE
            }
        }

    /**
     * Read only in VERIFY mode, where true keeps the back button hidden.
     */
    var skipAllowed = false

    var settingsButtonListener: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.pin_screen, null, false)

        // Every required view of the layout must exist; a missing one fails with its resource name
        fun missingView(root: View, id: Int) =
            NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val biometryButton = ViewFinder.findChildViewById<MaterialButton>(view, R.id.biometry_button)
            ?: throw missingView(view, R.id.biometry_button)
        val pinIndicator = ViewFinder.findChildViewById<PinIndicator>(view, R.id.pin_indicator)
            ?: throw missingView(view, R.id.pin_indicator)
        val backButton = ViewFinder.findChildViewById<Button>(view, R.id.back_button)
            ?: throw missingView(view, R.id.back_button)
        val keyboardView = ViewFinder.findChildViewById<View>(view, R.id.keyboard_view)
            ?: throw missingView(view, R.id.keyboard_view)
        // Both keyboard lookups search inside keyboardView rather than the screen's root view.
        val keyboardContainer = ViewFinder.findChildViewById<LinearLayout>(keyboardView, R.id.keyboard_container)
        val keyboard = ViewFinder.findChildViewById<ElriLioKeyboard>(keyboardView, R.id.pin_keyboard)
            ?: throw missingView(keyboardView, R.id.pin_keyboard)
        // Groups the keyboard's views. The rest of the class reaches the keyboard through
        // binding.keypad.keyboard.
        val keypad = ComponentSettings(keyboardView, keyboardContainer, keyboard)
        val logoView = ViewFinder.findChildViewById<ImageView>(view, R.id.logo_image)
            ?: throw missingView(view, R.id.logo_image)
        val settingsButton = ViewFinder.findChildViewById<MaterialButton>(view, R.id.settings_button)
            ?: throw missingView(view, R.id.settings_button)
        val continuityVerification = ViewFinder.findChildViewById<PinVerification>(view, R.id.continuity_verification)
            ?: throw missingView(view, R.id.continuity_verification)
        val uniqueVerification = ViewFinder.findChildViewById<PinVerification>(view, R.id.unique_verification)
            ?: throw missingView(view, R.id.unique_verification)
        val pinLayout = ViewFinder.findChildViewById<LinearLayout>(view, R.id.pin_layout)
            ?: throw missingView(view, R.id.pin_layout)
        val logoutButton = ViewFinder.findChildViewById<Button>(view, R.id.logout_button)
            ?: throw missingView(view, R.id.logout_button)
        val statusText = ViewFinder.findChildViewById<AppCompatTextView>(view, R.id.status_text)
            ?: throw missingView(view, R.id.status_text)
        val accountText = ViewFinder.findChildViewById<AppCompatTextView>(view, R.id.account_text)
            ?: throw missingView(view, R.id.account_text)

        // The root view must be a ConstraintLayout or this cast throws ClassCastException.
        binding = PinScreenBinding(
            view as ConstraintLayout,
            biometryButton,
            pinIndicator,
            backButton,
            keypad,
            logoView,
            settingsButton,
            continuityVerification,
            uniqueVerification,
            pinLayout,
            logoutButton,
            statusText,
            accountText
        )

        // The indicator shows at most four PIN positions.
        binding.pinIndicator.maxPinLength = 4

        binding.backButton.setOnClickListener(MultiClickListener(this, 3))

        binding.logoutButton.setOnClickListener(LayoutClickListener(this, 2))
        binding.biometryButton.setOnClickListener(ComponentClickListener(this, 2))
        binding.uniqueVerification.title = context.getString(R.string.pin_rule_distinct_digits)
        binding.continuityVerification.title = context.getString(R.string.pin_rule_no_sequence)

        binding.logoView.setOnClickListener(ClickListener(this, 6))
        binding.settingsButton.setOnClickListener(ScreenClickListener(this, 1))
        // From here on, changes to the keyboard's value are delivered to a PinEntryHandler that
        // holds this screen and the context.
        binding.keypad.keyboard.onChangeListener = PinEntryHandler(this, context)

        addView(binding.root)
    }

    /**
     * Sets both rule views to their success state, which is the neutral starting state used when a
     * PIN is chosen again.
     */
    fun clearVerification() {
        binding.uniqueVerification.showSuccess()
        binding.continuityVerification.showSuccess()
    }

    fun clearPinInput() {
        // Clears the keyboard's value. The indicator length is reset separately by callers.
        binding.keypad.keyboard.value = ""
    }

    fun clearPin() = clearPinInput()

    /** Back from REENTER: the PIN is chosen again. */
    fun showPreviousStep() = show(ScreenType.CREATE, titleInfo)

    /**
     * SharedPreferences.apply() updates the in-memory value at once and writes to disk
     * asynchronously, so the next read in show() or onPinEntryFailed already sees 0.
     */
    fun resetAttemptCount() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
            .apply()
    }

    /**
     * Clears the PIN and the indicator but not the keyboard's value; show() clears that when the
     * screen is shown again.
     */
    fun hide() {
        this.currentPin = null
        binding.pinIndicator.currentPinLength = 0
        this.visibility = View.GONE
    }

    /**
     * Biometry and skip default to false, so a call such as show(CREATE, titleInfo) also hides the
     * biometry button and disallows skipping.
     */
    fun show(type: ScreenType?, credentials: Credentials?, enableBiometry: Boolean = false, enableSkip: Boolean = false) {
        this.biometryEnabled = enableBiometry
        this.screenType = type
        this.titleInfo = credentials
        this.skipAllowed = enableSkip

        // Both buttons start INVISIBLE, keeping their space in the layout. Only the branches below
        // make them visible again.
        binding.backButton.visibility = View.INVISIBLE
        binding.logoutButton.visibility = View.INVISIBLE

        when(this.screenType) {
            ScreenType.CREATE -> {
                clearVerification()
                binding.pinLayout.visibility = View.VISIBLE
                binding.statusText.setText(R.string.pin_status_create)
                binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_text))
                this.currentPin = null
            }
            ScreenType.REENTER -> {
                // Hides the rule views and shows the logout button. currentPin is not cleared
                // here, so the PIN entered in CREATE is still held.
                binding.pinLayout.visibility = View.GONE
                binding.logoutButton.visibility = View.VISIBLE
                binding.statusText.setText(R.string.pin_status_reenter)
                binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_text))
            }
            ScreenType.VERIFY -> {
                binding.pinLayout.visibility = View.GONE
                if (!this.skipAllowed) {
                    binding.backButton.visibility = View.VISIBLE
                }
                // Two or more stored failures mean the next wrong PIN triggers logout. For
                // example, with a count of 2, show(VERIFY) displays the last-attempt message in
                // the warning colour.
                if (PreferenceManager.getDefaultSharedPreferences(context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0) >= 2) {
                    binding.statusText.setText(R.string.pin_status_last_attempt)
                    binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_warning))
                } else {
                    binding.statusText.setText(R.string.pin_status_verify)
                    binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_text))
                }
                this.currentPin = null
            }
            // With no mode, only the account text, biometry visibility, input reset and visibility
            // below take effect.
            null -> {}
        }


        if (this.titleInfo != null) {
            // Shows the username when credentials are present; otherwise the account text is
            // emptied.
            binding.accountText.text = this.titleInfo!!.username
        } else {
            binding.accountText.text = ""
        }

        if (this.biometryEnabled) {
            binding.biometryButton.visibility = View.VISIBLE
        } else {
            binding.biometryButton.visibility = View.GONE
        }

        // Each show starts with an empty keyboard and indicator, whatever the mode.
        binding.keypad.keyboard.value = ""
        binding.pinIndicator.currentPinLength = 0

        this.visibility = View.VISIBLE
    }

    /**
     * Called after a wrong PIN. What it does depends on the current screenType.
     */
    fun onPinEntryFailed() {
        when (screenType) {
            ScreenType.CREATE -> {
                binding.pinIndicator.currentPinLength = 0
                clearPinInput()
                currentPin = null
            }
            ScreenType.REENTER -> {
                clearVerification()
                binding.pinIndicator.currentPinLength = 0
                clearPinInput()
                // Returns to CREATE through show(), which also clears currentPin and the rules and
                // turns biometry and skipping off.
                show(ScreenType.CREATE, titleInfo)
            }
            ScreenType.VERIFY -> {
                binding.pinIndicator.currentPinLength = 0
                clearPinInput()
                currentPin = null
                // The counter is read, raised by one and stored again. From 0 it becomes 1 and
                // shows the wrong-PIN text; from 1 it becomes 2 and shows the last-attempt text;
                // from 2 it becomes 3 and calls logoutListener. Only resetAttemptCount lowers it.
                val failureCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", failureCount + 1)
                    .apply()
                // Shakes the indicator on every VERIFY failure, including the one that triggers
                // logout.
                animateIn(binding.pinIndicator)
                if (failureCount + 1 < 2) {
                    binding.statusText.setText(R.string.pin_status_wrong)
                    binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_error))
                    binding.root.requestFocus()
                } else if (failureCount + 1 == 2) {
                    binding.statusText.setText(R.string.pin_status_last_attempt)
                    binding.statusText.setTextColor(ContextCompat.getColor(context, R.color.pin_status_error))
                    binding.root.requestFocus()
                } else {
                    // If logoutListener is null nothing more happens, and the stored count keeps
                    // rising with each later failure.
                    logoutListener?.invoke()
                }
            }
            null -> {}
        }
    }

    /**
     * Resets the view's alpha, scale, translation and rotation to identity and centres the pivot.
     * It then runs the ShakeAnimator animation for 600 ms after a 250 ms delay.
     */
    fun animateIn(view: View) {
        val listeners = mutableListOf<Animator.AnimatorListener>()

        // Creates the ShakeAnimator reflectively; any failure to instantiate it is rethrown as an
        // Error.
        val animator: BaseViewAnimator = try {
            ShakeAnimator::class.java.newInstance() as BaseViewAnimator
        } catch (exception: Exception) {
            throw Error("Can not init animatorClazz instance")
        }

        animator.setDuration(600)

        animator.setInterpolator(null)
        // The 250 ms delay is set on the animator's underlying AnimatorSet.
        animator.animatorAgent.startDelay = 250

        if (listeners.size > 0) {
            for (listener in listeners) {
                animator.animatorAgent.addListener(listener)
            }
        }
        // When NEEDS_PROXY is true, each property below is written through AnimatorProxy;
        // otherwise it is written on the View directly.
        val compatEnabled = AnimatorProxy.NEEDS_PROXY
        // Each property is set through AnimatorProxy when NEEDS_PROXY is on, otherwise
        // on the view directly; both paths leave the same values.
        if (compatEnabled) {
            AnimatorProxy.wrap(view).setAlpha(1f)
        } else {
            view.alpha = 1f
        }
        if (compatEnabled) {
            val proxy = AnimatorProxy.wrap(view)
            // Proxy writes for scale and rotation are skipped when the value is already at the
            // target.
            if (proxy.scaleX != 1f) {
                proxy.scaleX = 1f
            }
        } else {
            view.scaleX = 1f
        }
        if (compatEnabled) {
            val proxy = AnimatorProxy.wrap(view)
            if (proxy.scaleY != 1f) {
                proxy.scaleY = 1f
            }
        } else {
            view.scaleY = 1f
        }

        if (compatEnabled) {
            AnimatorProxy.wrap(view).setTranslationX(0f)
        } else {
            view.translationX = 0f
        }
        if (compatEnabled) {
            AnimatorProxy.wrap(view).setTranslationY(0f)
        } else {
            view.translationY = 0f
        }

        if (compatEnabled) {
            val proxy = AnimatorProxy.wrap(view)
            if (proxy.rotation != 0f) {
                proxy.rotation = 0f
            }
        } else {
            view.rotation = 0f
        }
        if (compatEnabled) {
            val proxy = AnimatorProxy.wrap(view)
            if (proxy.rotationY != 0f) {
                proxy.rotationY = 0f
            }
        } else {
            view.rotationY = 0f
        }
        if (compatEnabled) {
            val proxy = AnimatorProxy.wrap(view)
            if (proxy.rotationX != 0f) {
                proxy.rotationX = 0f
            }
        } else {
            view.rotationX = 0f
        }

        // Dividing the Int width by a Float gives a fractional centre: a measured width of 201
        // gives a pivot of 100.5. Before the view is measured, both measured sizes are 0, so the
        // pivot is (0, 0).
        val centerPivotX = view.measuredWidth / 2.toFloat()
        if (compatEnabled) {
            AnimatorProxy.wrap(view).setPivotX(centerPivotX)
        } else {
            view.pivotX = centerPivotX
        }
        val centerPivotY = view.measuredHeight / 2.toFloat()
        if (compatEnabled) {
            AnimatorProxy.wrap(view).setPivotY(centerPivotY)
        } else {
            view.pivotY = centerPivotY
        }

        // animate() resets and prepares the view, then copies the duration onto the animator set
        // and starts it.
        animator.animate(view)
    }

    /**
     * GONE removes the settings button from the layout entirely instead of only hiding it.
     */
    fun setSettingsVisibility(visible: Boolean) {
        if (visible) {
            binding.settingsButton.visibility = View.VISIBLE
        } else {
            binding.settingsButton.visibility = View.GONE
        }
    }

    /**
     * Replaces any earlier create listener; only one is held at a time.
     */
    fun setCreatePinListener(listener: (String, Credentials) -> Unit) {
        createPinListener = listener
    }

    /**
     * Replaces any earlier verify listener; only one is held at a time.
     */
    fun setVerifyPinListener(listener: (String, Credentials?) -> Unit) {
        verifyPinListener = listener
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

}
