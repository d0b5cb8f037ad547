/*
 * A row of PIN dots. setMaxPinLength rebuilds the row with one dot per PIN position, each starting
 * inactive, and setCurrentPinLength then fills the first dots and clears the rest. pinDots mirrors
 * the container's children in order, and both property forms read that list. In the layout editor,
 * four placeholder dots are inflated into the container but not into pinDots, so they serve only
 * as a preview.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.elrilio.android.sdk.R
import androidx.core.content.ContextCompat
import java.util.LinkedList

class PinIndicator(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private val container = LinearLayout(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL
        )
        orientation = LinearLayout.HORIZONTAL
    }

    private val inactiveDot: Drawable? = ContextCompat.getDrawable(context, R.drawable.pin_dot)
    private val activeDot: Drawable? = ContextCompat.getDrawable(context, R.drawable.pin_dot_filled)
    private val pinDots = LinkedList<View>()

    init {
        addView(container)

        if (isInEditMode) {
            val inflater = LayoutInflater.from(context)
            container.addView(inflater.inflate(R.layout.pin_indicator_item, container, false))
            container.addView(inflater.inflate(R.layout.pin_indicator_item, container, false))
            container.addView(inflater.inflate(R.layout.pin_indicator_item, container, false))
            container.addView(inflater.inflate(R.layout.pin_indicator_item, container, false))
        }
    }

    private fun getPinDot(): View =
        LayoutInflater.from(context).inflate(R.layout.pin_indicator_item, container, false).apply {
            background = inactiveDot
        }

    fun setCurrentPinLength(length: Int) {
        // With four dots and length 2, indices 0 and 1 get activeDot and 2 and 3 get inactiveDot;
        // a length above the dot count fills every dot, and zero or a negative length fills none.
        pinDots.onEachIndexed { index, view ->
            if (index < length) {
                view.background = activeDot
            } else {
                view.background = inactiveDot
            }
        }
    }

    fun setMaxPinLength(length: Int) {
        // Both the views and the list are cleared so that calling this again replaces the dots
        // instead of adding to them.
        container.removeAllViews()
        pinDots.clear()
        repeat(length) {
            with(getPinDot()) {
                container.addView(this)
                pinDots.add(this)
            }
        }
    }

    /** The filled dots, in property form. */
    internal var currentPinLength: Int
        get() = pinDots.count { it.background == activeDot }
        set(length) = setCurrentPinLength(length)

    /** The number of dots, in property form. */
    internal var maxPinLength: Int
        get() = pinDots.size
        set(length) = setMaxPinLength(length)
}
