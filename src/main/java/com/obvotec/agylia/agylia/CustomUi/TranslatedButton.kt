/*
 * Replaces a button's label with its entry in the application's translationMap when it is attached
 * to a window, looking it up by the lowercased label. Labels with no entry are logged under
 * TRANSLATION_MISSING, and every attach ends by setting the primary colour as the background.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.Button
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R

class TranslatedButton : Button {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.materialButtonStyle) : super(context, attrs, defStyleAttr)


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The application context must be an AgyliaApplication, or this cast throws.
        var translator= (context.applicationContext as AgyliaApplication).translationMap
        if(translator.containsKey(text.toString().toLowerCase())){
            text = translator.getValue(text.toString().toLowerCase())
        }else{
            Log.v("TRANSLATION_MISSING", text.toString())
        }
        // This runs whether or not a translation was found, and replaces any background set in
        // layout.
        setBackgroundColor(context.getColor(R.color.colorPrimary))
    }
}
