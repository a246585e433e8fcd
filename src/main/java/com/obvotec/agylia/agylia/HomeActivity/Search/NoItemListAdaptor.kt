/*
 * Shows a single row carrying the empty-search message. The text comes from the application
 * config's searchResultText, falling back to the no_search_results string resource, and the label
 * then translates it.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.R

class NoItemListAdaptor(private val context: Context) : RecyclerView.Adapter<NoItemListAdaptor.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_search_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The application config is asserted non-null, so it must be loaded before binding; only
        // searchResultText may be null here.
        var contentDescription = (context as BaseActivity).agyliaApplication.applicationConfig!!.searchResultText
        if(contentDescription == null) contentDescription = (context as BaseActivity).resources.getText(R.string.no_search_results) as String
        val contentDescriptionLabel = holder.contentDescription
        contentDescriptionLabel.text = contentDescription
        contentDescriptionLabel.translate()
    }

    override fun getItemCount(): Int {
        // Always exactly one row, the message, whatever the search produced.
        return 1
    }

    class ViewHolder(val contentView: View) : RecyclerView.ViewHolder(contentView) {
        val contentDescription: TranslatedTextView = contentView.findViewById(R.id.content_description) as TranslatedTextView
    }
}
