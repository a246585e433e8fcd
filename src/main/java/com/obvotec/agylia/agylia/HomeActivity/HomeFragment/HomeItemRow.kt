/*
 * Holds one home-screen row, made of a title, its entries and a list of sort instructions read
 * from a serialized "sort" field. doSort reorders the entries in place by applying each
 * instruction in turn.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemSort
import com.google.gson.annotations.SerializedName

import io.realm.RealmList

import java.util.Collections

class HomeItemRow {

    var title: String? = null
        internal set

    @SerializedName("sort")
    var sortType = RealmList<HomeItemSort?>()

    var entries = ArrayList<HomeItemEntry>()
        internal set

    fun doSort() {
        var list: MutableList<HomeItemEntry> = this.entries

        if (this.sortType.size > 0) {
            val modComp = Comparator<HomeItemEntry> { entry, entry1 -> entry!!.modifiedDate.time.compareTo(entry1!!.modifiedDate.time) }

            val prioComp = Comparator<HomeItemEntry> { entry, entry1 -> entry!!.priorityOrder.compareTo(entry1!!.priorityOrder) }

            val createdComp = Comparator<HomeItemEntry> { entry, entry1 -> entry!!.createdDate.time.compareTo(entry1!!.createdDate.time) }

            // Each key re-sorts the whole list, and Collections.sort is stable, so ties keep the
            // order left by earlier keys; with keys priority then modified, entries end up ordered
            // by modified date.
            for (i in this.sortType.indices) {

                val sComp = sortType[i]?.key
                val aComp = sortType[i]?.ascending

                // A null key throws here, while an unknown key leaves the order unchanged, though
                // the reversal below still applies.
                if (sComp!! == "modified") {
                    Collections.sort(list, modComp)
                } else if (sComp == "priority") {
                    Collections.sort(list, prioComp)
                } else if (sComp == "created") {
                    Collections.sort(list, createdComp)
                }
                //Descending order requested
                if (aComp == "false") {
                    list.reverse()
                }
            }
        }
    }
}
