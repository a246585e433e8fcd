package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import com.google.android.material.textfield.TextInputLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R

class TranslatedTextInputLayout : TextInputLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.textInputStyle) : super(context, attrs, defStyleAttr)

    /**
     * Translation runs only at attach, like TranslatedButton, so a hint set later stays
     * untranslated until the view is attached again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val translator = (context.applicationContext as AgyliaApplication).translationMap
        val key = hint?.toString()?.toLowerCase() ?: return
        if (translator.containsKey(key)) {
            hint = translator.getValue(key)
        } else {
            Log.v("TRANSLATION_MISSING", key)
        }
    }
}
