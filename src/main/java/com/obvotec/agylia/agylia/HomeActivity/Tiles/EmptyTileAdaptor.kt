/*
 * Shows one placeholder row when a home tile has no items: the row gets the string from
 * R.string.empty and is then passed to the hosting activity's translateView. The context passed in
 * must be a BaseActivity, because binding casts it to that type.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.R

class EmptyTileAdaptor(val context: Context, val fragment: Fragment?, val t: HomeTile) : RecyclerView.Adapter<EmptyTileAdaptor.ViewHolder>() {

    /**
     * Adds nothing to the default, so the adapter uses a single view type.
     */
    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): EmptyTileAdaptor.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.empty_tile_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: EmptyTileAdaptor.ViewHolder, position: Int) {
        // Casts the context to BaseActivity; any other context type throws ClassCastException when
        // the row is bound.
        val applicationConfig = (context as BaseActivity).agyliaApplication.applicationConfig
        val emptyMessage = applicationConfig!!.empty
        // The shown text always comes from the bundled resource, not from the application config.
        val defaultMessage = (context as BaseActivity).resources.getText(R.string.empty) as String
        holder.contentDescription.text = defaultMessage
        (context as BaseActivity).translateView(holder.contentDescription)
    }

    override fun getItemCount(): Int {
        // Always exactly one row, whatever tile was passed in.
        return 1
    }

    class ViewHolder(val contentView : View) : RecyclerView.ViewHolder(contentView) {
        val contentDescription = itemView.findViewById<TextView>(R.id.content_description)
    }
}
