/*
 * Binds each Article to a row inflated from rss_item_layout, showing its title, HTML description,
 * author and formatted date. Tapping the row or its description opens the article's link in
 * HTMLActivity through the given context. The adaptor keeps the list reference the caller passes,
 * so the item count follows that list's current size.
 */
package com.obvotec.agylia.agylia.HomeActivity.rssfragment

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.R

import org.sufficientlysecure.htmltextview.HtmlTextView

import rss.Article

class RssListAdaptor(private val articles: ArrayList<Article>, private val context: Context) : RecyclerView.Adapter<RssListAdaptor.ViewHolder>() {



    /**
     * Looks up the four text views once per inflated row; each is null if the layout lacks its id.
     * view and parent both refer to the row's root.
     */
    class ViewHolder(layout: View) : RecyclerView.ViewHolder(layout){
        var view: View = layout
        var parent: View = layout
        val title: TextView? = layout.findViewById(R.id.rss_item_title_txt)
        val description: HtmlTextView? = layout.findViewById(R.id.rss_item_description_txt)
        val auth: TextView? = layout.findViewById(R.id.rss_item_auth_txt)
        val date: TextView? = layout.findViewById(R.id.rss_item_date_txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.rss_item_layout, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title!!.text = articles[position].title
        // The plain text set here is replaced by the parsed HTML below whenever the description is
        // not null.
        holder.description!!.text = articles[position].description
        var date = articles[position].formatedDate()
        holder.date!!.text = date
        holder.auth!!.text = articles[position].creator

        if (holder.description != null) {
            // The listener captures position as it was at bind time.
            holder.description.setOnClickListener({openContent(position)})
            articles[position].description?.let { holder.description.setHtml(it) }
        }
        holder.view.setOnClickListener{openContent(position)}

    }

    /**
     * Sends the article's link to HTMLActivity as the "URL" extra; context must be able to start
     * an activity.
     */
    fun openContent(position: Int){
        val uri = articles[position].link
            val intent = Intent(context, HTMLActivity::class.java)
            intent.putExtra("URL", uri)
            context.startActivity(intent)
    }

    fun getTenCharPerLineString(text: String): String {
        var len = 60   // Length of each chunk.
        var rest = text
        var line: String
        var outText = ""       // The characters that have already been split.

        // While more than 60 characters remain, the loop cuts off the next 60 and adds them to
        // outText; 130 characters give pieces of 60, 60 and 10, which are joined with nothing
        // between them.
        while (rest.length > len) {
            line = rest.substring(0, len)
            outText += line
            rest = rest.substring(len)
        }
        line = rest.substring(0)
        outText += line

        return outText
    }

}
