/*
 * Translates a text view's text on each attach, first through the application's translationMap and
 * then through its replacmentMap. A replacement hit sets new text and calls translate again. The
 * new text can then be translated, or replaced again while it still matches a replacement key.
 * Misses in either map are only logged.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import com.obvotec.agylia.agylia.AgyliaApplication
import java.util.Locale

class TranslatedTextView: AppCompatTextView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translate()
    }
    fun translate(){
        val translateDeclerations= (context.applicationContext as AgyliaApplication)
        val translator = translateDeclerations.translationMap
        val replacements= translateDeclerations.replacmentMap
        // Newlines are stripped only for the translation lookup, so "Hello\nWorld" is looked up as
        // "helloworld".
        var value: String = text.toString().lowercase(Locale.ROOT).replace("\n","")
        if(!checkForTranslation(translator, value)){
            Log.v("TRANSLATION_MISSING", text.toString())
        }
        if(!checkReplacements(replacements, value)){
            Log.v("REPLACEMENT_MISSING", text.toString())
        }
    }
    fun checkForTranslation(translator: java.util.HashMap<String, String>, value: String): Boolean {
        if (translator.containsKey(value.lowercase(Locale.ROOT))){
            text = translator.getValue(value.lowercase(Locale.ROOT))
            return true
        }
        return false
    }
    fun checkReplacements(replacements: java.util.HashMap<String, String>, value: String): Boolean {
        // The lookup uses the current text, possibly just translated and with newlines kept,
        // rather than value.
        if (replacements.containsKey(text.toString().lowercase(Locale.ROOT))) {
            text = replacements.getValue(text.toString().lowercase(Locale.ROOT))
            // The repeated call re-reads the replaced text, so chained replacement keys are
            // followed one after another.
            translate()
            return true
        }
        return false
    }
}
