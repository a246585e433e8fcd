/*
 * Lists item strings as tappable buttons, and each button opens the "user-info" config for its own
 * item through the shared loginController.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.R

class ConfigAdaptor(loginController: LoginController, items : ArrayList<String>) :
    RecyclerView.Adapter<ConfigAdaptor.ViewHolder>() {

    internal var loginController: LoginController
    internal var items: ArrayList<String> = ArrayList<String>()

    init {
        this.loginController = loginController
        this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_info_button_layout, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The raw item text is set at the end of this block and the posted runnable runs later, so
        // it translates that item string in place.
        holder.itemTitle.apply {
            post {
                text = loginController.activity.translateString(text.toString())
            }
            setOnClickListener {
                // The click uses the position captured at bind time, so it opens the item that was
                // bound here.
                loginController.openConfig(
                    "user-info",
                    items[position]
                )

            }
            text = items[position]

        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var itemTitle: TextView = v.findViewById(R.id.item_txt)

    }


}
