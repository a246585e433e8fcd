/*
 * Lists search options under a heading: position 0 is shown as a title and every later position as
 * a tappable option. Tapping an option asks HomeActivity's controller to open the see-all screen
 * for that option. The call passes the whole searchSet and a mode chosen by the adaptor's
 * SearchType. The context must be a HomeActivity, since binding and clicks cast it.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing

class DefaultListAdaptor(private val searchItems: ArrayList<String>, val searchSet:Array<String>, private val context: Context,private val searchType : SearchType) : RecyclerView.Adapter<DefaultListAdaptor.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var view: View? = null
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_item_title_layout, parent, false)
        }

        if (viewType == 1) {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_item_text_layout, parent, false)
        }

        // getItemViewType only returns 0 or 1, so one of the two layouts is always inflated before
        // the non-null assertion.
        return ViewHolder(view!!)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var primaryColor = (context as HomeActivity).agyliaApplication.appTheme?.primaryColor
        val label = holder.searchText
        label.setText(searchItems[position])

        // Only option rows are translated, coloured with the theme's primary colour when one is
        // set, and made clickable; the title row keeps just its text.
        if(position > 0){
            label.setText(searchItems[position])
            (context as BaseActivity).translateView(label)

            if(primaryColor!=null) {
                label.setTextColor(ColorParsing.ParseRGBA(primaryColor))
            }
            label.setOnClickListener {
                // CATEGORY maps to the category search mode and TYPE to the type search mode; each
                // passes the clicked option's text.
                if(searchType == SearchType.CATEGORY ){
                    (context as HomeActivity).controller.goToSeeAllSelected(searchItems[position],searchSet,SeeAllFragment.CATEGORYSEARCH)
                }
                if(searchType == SearchType.TYPE){
                    (context as HomeActivity).controller.goToSeeAllSelected(searchItems[position],searchSet,SeeAllFragment.TYPESEARCH)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return searchItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
       var searchText : TextView = v.findViewById(R.id.item_txt) as TextView
    }
}
