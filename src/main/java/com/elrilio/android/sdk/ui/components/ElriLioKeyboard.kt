/*
 * A numeric PIN keypad view. Inflating custom_keyboard wires eleven buttons to key listener
 * objects, each given this keyboard and an int. The text typed so far lives in value. appendNumber
 * and removeLastNumber change value and report it to the change listener, whereas setValue
 * replaces it without notifying.
 */
package com.elrilio.android.sdk.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.elrilio.android.sdk.R
import keyboard.ActionKeyListener
import keyboard.BackspaceKeyListener
import keyboard.ClearKeyListener
import keyboard.ConfirmKeyListener
import keyboard.DigitKeyListener

class ElriLioKeyboard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    internal var value: String = ""
    internal var onChangeListener: ((String) -> Unit)? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        orientation = HORIZONTAL
        inflate(context, R.layout.custom_keyboard, this)
        // setKeys runs after inflate because findViewById can only find the buttons once
        // custom_keyboard has been added as children.
        setKeys()
    }

    private fun setKeys() {
        findViewById<Button>(R.id.key1).setOnClickListener(DigitKeyListener(this, 0))
        findViewById<Button>(R.id.key2).setOnClickListener(ActionKeyListener(this, 0))
        findViewById<Button>(R.id.key3).setOnClickListener(BackspaceKeyListener(this, 0))
        findViewById<Button>(R.id.key4).setOnClickListener(ClearKeyListener(this, 0))
        findViewById<Button>(R.id.key5).setOnClickListener(DigitKeyListener(this, 1))
        findViewById<Button>(R.id.key6).setOnClickListener(ConfirmKeyListener(this, 1))
        findViewById<Button>(R.id.key7).setOnClickListener(ActionKeyListener(this, 1))
        findViewById<Button>(R.id.key8).setOnClickListener(BackspaceKeyListener(this, 1))
        findViewById<Button>(R.id.key9).setOnClickListener(ClearKeyListener(this, 1))
        findViewById<Button>(R.id.key10).setOnClickListener(DigitKeyListener(this, 2))
        findViewById<Button>(R.id.key11).setOnClickListener(ConfirmKeyListener(this, 0))
    }

    fun appendNumber(number: Number) {
        // String plus Number appends the number's text, so "12" with 3 gives "123".
        value += number
        onChangeListener?.invoke(value)
    }

    /**
     * The delete key: drops the last digit, e.g. "123" gives "12", then passes the value to the
     * listener. An empty value stays empty.
     */
    fun removeLastNumber() {
        value = value.dropLast(1)
        onChangeListener?.invoke(value)
    }

    fun setOnChangeListener(listener: ((String) -> Unit)?) {
        onChangeListener = listener
    }

    fun setValue(newValue: String) {
        // Unlike appendNumber and removeLastNumber, this does not call onChangeListener, so
        // setting the value from code triggers no callback.
        this.value = newValue
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
