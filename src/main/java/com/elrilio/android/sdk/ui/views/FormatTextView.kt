/*
 * Shows text built from two XML attributes: the "format" attribute is the pattern and the "text"
 * attribute fills it.
 */
package com.elrilio.android.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.elrilio.android.sdk.R

class FormatTextView: AppCompatTextView {

    /**
     * The only constructor takes a non-null AttributeSet, so this view is meant to be created from
     * XML rather than in code.
     */
    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.FormatTextView)
        val format = ta.getString(R.styleable.FormatTextView_format)
        val text = ta.getString(R.styleable.FormatTextView_text)
        // A missing format attribute throws NullPointerException through the !! operator. A
        // missing text attribute is rendered as "null" by %s. For example, format "Hi %s" with
        // text "Ann" gives "Hi Ann".
        val result = String.format( format!!, text)
        this.text = result
        ta.recycle()
    }

}
