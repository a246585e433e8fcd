/*
 * Feeds a RecyclerView with one row per profile field, in list order. Each row shows the field's
 * label, the matching value from the user's profile, and a required marker that is visible only
 * for mandatory fields. Rows are inflated from profile_field, and each ViewHolder finds its three
 * text views once so they can be reused on every bind.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.R

import java.util.LinkedHashMap

class ProfileFieldsAdaptor(baseActivity: BaseActivity, user : UserProfile, profileField : ArrayList<ProfileField>) :
    RecyclerView.Adapter<ProfileFieldsAdaptor.ViewHolder>() {
    var activity : BaseActivity
    internal lateinit var user : UserProfile
    internal lateinit var profileField : ArrayList<ProfileField>
    internal var map : LinkedHashMap<String, Any> = LinkedHashMap<String, Any>()

    init {
        this.profileField = profileField
        this.user = user
        this.activity = baseActivity
        // Points at the same profile map as the user; binding reads user.profile directly.
        map = user.profile
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var valueTxt : TextView
        var keyTxt : TextView
        var reqText : TextView
        init {
            valueTxt = v.findViewById<TextView>(R.id.value_txt)
            keyTxt = v.findViewById<TextView>(R.id.key_txt)
            reqText = v.findViewById<TextView>(R.id.required_txt)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.profile_field, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val txt = holder.keyTxt
        val value = holder.valueTxt
        // Passes whatever text the marker view currently holds through the activity's translation
        // and writes the result back.
        var translatedString = activity.translateString(holder.reqText.text.toString())
        holder.reqText.setText(translatedString)
        var name = profileField[position].name
        // Visibility is set in both branches because recycled rows keep the state of the last
        // field they showed.
        if(profileField[position].isMandatory == false){ holder.reqText.visibility = View.INVISIBLE } else { holder.reqText.visibility = View.VISIBLE }
        txt.setText(profileField[position].label)
        // A missing key and a value equal to the text "null" both show as blank. For example, city
        // mapped to "null" shows nothing, while city mapped to "x" shows x.
        value.setText(if(user.profile.containsKey(profileField[position].name) && user.profile[profileField[position].name] != "null"){user.profile[profileField[position].name].toString()} else{""} )

    }

    /**
     * One row per profile field, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return profileField.size
    }
}
