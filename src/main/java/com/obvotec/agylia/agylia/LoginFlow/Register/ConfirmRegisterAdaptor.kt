/*
 * Shows a read-only confirmation list of a user's profile entries, one row per key of
 * userProfileValues in insertion order. getItemViewType picks a row type for each key: type 0
 * inflates the field layout, and type 1 inflates an empty placeholder for keys that are not shown.
 * onBindViewHolder looks up the key and value for a position, and ViewHolder.bind fills in the
 * row.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ConfirmRegisterAdaptor(fragment: ConfirmRegisterFragment, internal var fieldsMap: LinkedHashMap<String, String>,
                             internal var userProfileValues: LinkedHashMap<String, String>) : RecyclerView.Adapter<ConfirmRegisterAdaptor.ViewHolder>() {
    internal var fragment: ConfirmRegisterFragment

    init {
        this.fragment= fragment
        this.fieldsMap = fieldsMap
        this.userProfileValues = userProfileValues
    }

    /**
     * bind disables the input, uses the key as its hint, clears its icons and shows the value
     * without brackets. A row whose layout has no fieldLayout view is left unchanged.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var valueText: EditText? = null
        var inputLayout: TextInputLayout? = null
        init {

            // A childless item view leaves valueText and inputLayout null, so they are looked up only
            // when the view has children.
            val childCount = (v as ViewGroup).childCount
            if (childCount > 0) {
                valueText = v.findViewById(R.id.field_value_txt) as EditText
                inputLayout = v.findViewById(R.id.field_input) as TextInputLayout
            }
        }
        fun bind(fieldName: String, value: String?) {
            if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)!=null) {
                // Disabled so the confirmation screen cannot change the entered values.
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).isEnabled = false
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).hint = fieldName
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // The value comes from getHashmapValue, which calls toString on the map lookup, so
                // it is never null here. A missing key arrives as the text "null". For example,
                // "[Red, Blue]" is shown as "Red, Blue".
                if (value!=null){
                    // strip list brackets from the stored value
                    val shownValue = value.replace("\\[|\\]".toRegex(), "")
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText(shownValue)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfirmRegisterAdaptor.ViewHolder {
        var view: View? = null
        when (viewType) {
            0 -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.register_field_layout, parent, false)
            1->
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_list_view, parent, false)
        }
        // getItemViewType returns only 0 or 1, so view is always set. Any other type would make
        // the !! throw.
        return ConfirmRegisterAdaptor.ViewHolder(view!!)

    }

    /**
     * An email user's "Email Address" row gets type 1. "Password", "geoAdmin_district",
     * "geoLocation" and "geoCcg" always get type 1. Every other key gets type 0.
     */
    override fun getItemViewType(position: Int): Int {
        if(fragment.isEmailUser() && getHashmapKey(position) == "Email Address")
            return 1
        return if (getHashmapKey(position) == "Password" || getHashmapKey(position) == "geoAdmin_district" || getHashmapKey(position) == "geoLocation" || getHashmapKey(position) == "geoCcg")
            1
        else
            0
    }

    override fun onBindViewHolder(holder: ConfirmRegisterAdaptor.ViewHolder, position: Int) {
        holder.bind(getHashmapKey(position), getHashmapValue(getHashmapKey(position)))
    }

    override fun getItemCount(): Int {
        // The count comes from userProfileValues, so fieldsMap does not affect how many rows there
        // are.
        return userProfileValues.size
    }

    fun getHashmapKey(position: Int): String {
        // Builds a new list of the keys on every call and indexes it by insertion order. With keys
        // [First Name, Email Address], position 1 gives "Email Address".
        return ArrayList(userProfileValues.keys)[position]
    }

    fun getHashmapValue(key: String): String {
        return userProfileValues[key].toString()
    }
}
