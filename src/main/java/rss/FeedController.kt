/*
 * Fetches an RSS feed asynchronously through Retrofit, with Simple XML conversion, and gives the
 * parsed Feed to an RssFragment. The controller is its own callback: run builds a new Retrofit
 * client on each call and enqueues the request, and the result comes back later in onResponse or
 * onFailure. Failed requests and non-successful responses are only logged.
 */
package rss

import android.util.Log
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class FeedController(var rssFragment: RssFragment): Callback<Feed> {
    fun run() {
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("https://www.news-portal.example/feed/")
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
        val rssapi: RSSAPI = retrofit.create(RSSAPI::class.java)
        val call: Call<Feed> = rssapi.getFeed()
        // Returns at once; on Android, Retrofit delivers the callbacks on the main thread.
        call.enqueue(this)
    }

    override fun onResponse(call: Call<Feed>, response: Response<Feed>) {
        if (response.isSuccessful) {
            val feed: Feed? = response.body()
            if (feed != null) {
                Log.v("TAG RSS", feed.channelTitle)
                System.out.println("----------------------------------------------\n")
            }

            // Called with the feed even when the body is null.
            rssFragment.populateList(feed);
        } else {
            Log.v("TAG RSS", response.errorBody().toString())
        }
    }

    override fun onFailure(call: Call<Feed>, t: Throwable) {
        Log.v("TAG RSS", t.toString())
    }
}
