/*
 * Shows each string in items as a tappable title. A tap calls loginController.openConfig with
 * "legal-info" and that title's text. Each row comes from the one register_item_button_layout, and
 * the count follows items.size, so an empty list shows no rows.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.R

class RegisterItemsAdaptor(loginController: LoginController, internal var items: ArrayList<String>): RecyclerView.Adapter<RegisterItemsAdaptor.ViewHolder>() {
    internal var loginController: LoginController


    class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
        var itemTitle: TextView = v.findViewById(R.id.item_txt)
    }

    init {
        this.loginController = loginController
        this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisterItemsAdaptor.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.register_item_button_layout, parent, false)
        return RegisterItemsAdaptor.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RegisterItemsAdaptor.ViewHolder, position: Int) {
        val itemTitle = holder.itemTitle
        // Captures the bound position, so the click opens the same entry whose text is set below.
        // The listener is replaced each time a recycled holder is bound.
        itemTitle.setOnClickListener {
            loginController.openConfig("legal-info", items[position])
        }
        itemTitle.text = items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
