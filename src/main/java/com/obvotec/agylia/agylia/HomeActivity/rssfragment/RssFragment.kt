/*
 * Shows one feed as a titled list of articles. onCreate takes the title and feed address from the
 * fragment's arguments. onViewCreated shows the title, keeps the list view and runs a
 * FeedController built with this fragment. populateList takes the fetched feed, hides the progress
 * bar and gives the articles to an RssListAdaptor. articleList is the list the adaptor reads from.
 */
package com.obvotec.agylia.agylia.HomeActivity.rssfragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

import rss.Article
import rss.Feed
import rss.FeedController

class RssFragment : Fragment() {

    lateinit var list: RecyclerView
    var title: String = ""
    var uri: String = ""
    var adaptor: RssListAdaptor? = null
    var articleList: ArrayList<Article> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            print(it.getString(TITLE))
            // When the key is absent, getString gives null and toString turns it into the text
            // "null".
            title = it.getString(TITLE).toString()
            uri = it.getString(FEED_URL).toString()
            // Only the "loc" query parameter of the given address is kept; for "x?loc=abc" uri
            // becomes "abc", and a missing parameter becomes "null".
            uri = Uri.parse(it.getString(FEED_URL).toString()).getQueryParameter("loc").toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.rss_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleView = view.findViewById<TextView>(R.id.rss_title_txt)
        list = view.findViewById(R.id.rss_list)

        titleView.text = title
        // list must already be assigned here, because populateList reads it.
        FeedController(this).run()

    }

    // 콜백으로 불림. feed 는 null 일 수 있다.
    fun populateList(feed: Feed?) {
        // A feed that comes after the view has gone is dropped; the view's next creation fetches it again.
        view ?: return
        if (feed != null) {
            val dividerItemDecoration = DividerItemDecoration(
                context,
                LinearLayoutManager(context).orientation
            )
            list.addItemDecoration(dividerItemDecoration)
            // The !! throws if the inflated layout has no view with this id.
            view?.findViewById<ProgressBar>(R.id.rss_progress_bar)!!.visibility = View.GONE
            // The feed's articles replace those of an earlier fetch.
            articleList.clear()
            articleList.addAll(feed.articleList)
            list.layoutManager = LinearLayoutManager(activity)
            // The host activity must be a BaseActivity, or this cast throws.
            val adaptor = RssListAdaptor(articleList, activity as BaseActivity)
            list.adapter = adaptor
        }
    }

    /**
     * Keys the caller uses to put the title and feed address in the fragment's arguments.
     */
    companion object {
        val TITLE = "TITLE"
        val FEED_URL = "FEED_URL"
    }

}
