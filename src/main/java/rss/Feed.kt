package rss

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * An RSS 2.0 document: the channel's title and its items. Other elements are ignored.
 */
@Root(name = "rss", strict = false)
class Feed {
    @field:Element(name = "title", required = false)
    @field:Path("channel")
    var channelTitle: String = ""

    @field:ElementList(name = "item", inline = true, required = false)
    @field:Path("channel")
    var articleList: ArrayList<Article> = ArrayList()
}
