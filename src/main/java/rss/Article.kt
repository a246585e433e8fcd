package rss

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One item of an RSS feed. creator is the item's dc:creator.
 */
@Root(name = "item", strict = false)
class Article {
    @field:Element(name = "title", required = false)
    var title: String? = null

    @field:Element(name = "link", required = false)
    var link: String? = null

    @field:Element(name = "description", required = false)
    var description: String? = null

    @field:Element(name = "pubDate", required = false)
    var pubDate: String? = null

    @field:Element(name = "creator", required = false)
    var creator: String? = null

    /**
     * pubDate (RFC 822, e.g. "Tue, 07 May 2024 08:00:00 GMT") as "07 May 2024"; as given when it
     * does not parse.
     */
    fun formatedDate(): String {
        val date = pubDate ?: return ""
        return try {
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    .format(SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(date)!!)
        } catch (e: ParseException) {
            date
        }
    }
}
