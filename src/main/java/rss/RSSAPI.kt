/*
 * Declares the single GET request for the feed, at the base URL.
 */
package rss

import retrofit2.Call
import retrofit2.http.GET

interface RSSAPI {
    @GET(".")
    fun getFeed(): Call<Feed>
}
