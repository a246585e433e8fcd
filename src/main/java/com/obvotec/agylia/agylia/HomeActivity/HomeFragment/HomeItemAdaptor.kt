/*
 * Feeds a vertical home-screen list in which position 0 is a header with a user avatar button,
 * positions 1 through the row count are titled rows that each hold their own horizontal
 * RecyclerView of entries, and position rowCount + 1 is a log-in footer that exists only when
 * logged out. getItemViewType returns a layout resource ID, which onCreateViewHolder inflates
 * directly, and onBindViewHolder branches on the same positions. The adapter holds the row list
 * and setHomeItems replaces it, while binding sorts a row's entries in place. Taps on the user
 * buttons go to the fragment, and see-all taps go to the hosting HomeActivity.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.UserService.AvatarService
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * homeItemsRows may be null at construction, but every count, type and bind call dereferences it
 * with !!, so it must be set before the list is laid out.
 */
class HomeItemAdaptor(
        private var homeItemsRows: List<HomeItemRow>?,
        private val context: Context,
        private val homeViewFragment: HomeViewFragment,
        private val isLoggedIn: Boolean,
        private val primaryColor: Int) : RecyclerView.Adapter<HomeItemAdaptor.ViewHolder>() {

    /**
     * Each lookup yields null when the inflated header, footer or row layout lacks that ID, which
     * is why binding checks these fields before use.
     */
    class ViewHolder(var mTextView: View) : RecyclerView.ViewHolder(mTextView) {
        val recyclerView: RecyclerView? = mTextView.findViewById(R.id.home_item_list)
        val textView: TextView? = mTextView.findViewById(R.id.playlist_title)
        val seeAll: TextView? = mTextView.findViewById(R.id.see_all_txt)
    }


    fun setHomeItems(homeItems: List<HomeItemRow>) {
        homeItemsRows = homeItems
        notifyDataSetChanged()
    }


    /**
     * The layout resource ID doubles as the view type, so onCreateViewHolder can inflate it with
     * no mapping.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> R.layout.home_list_header
        // This position is reached only when logged out, because only then does getItemCount add a
        // slot after the last row.
        homeItemsRows!!.size + 1 -> R.layout.home_list_footer
        else -> R.layout.home_grid_layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val agApp = context.applicationContext as AgyliaApplication
        //Header
        if (position == 0) {

            val userBtn = holder.itemView.findViewById<View>(R.id.user_btn) as CircleImageView

            if (isLoggedIn) {

                userBtn.setImageDrawable(null)

                val currentUser = (context as BaseActivity).getUserProfileFromRealm()

                // The avatar is sized to the button's current height, and the !! throws if no
                // profile is stored for the logged-in user.
                val url = AvatarService().getProfileImageURL(currentUser!!.email, userBtn.height)

                Picasso.get().load(url).into(userBtn)


            } else {
                userBtn.setBackgroundResource(R.drawable.ic_person_black_24dp)
                userBtn.background.setTint(primaryColor)
            }
            userBtn.setOnClickListener { homeViewFragment.onClickUser() }
        } else if (position == homeItemsRows!!.size + 1) {
            //Footer

            val userButtonHome = holder.itemView.findViewById<View>(R.id.user_btn_txt) as TextView
            userButtonHome.setTextColor(primaryColor)
            userButtonHome.setText(R.string.log_in)
            userButtonHome.setOnClickListener { homeViewFragment.onClickUser() }
        } else {
            //Rows
            val rowPos = position - 1

            if (holder.textView != null) {
                holder.textView.setText(homeItemsRows!![rowPos].title)
            }

            if (holder.seeAll != null) {
                holder.seeAll.setTextColor(primaryColor)
                holder.seeAll.setOnClickListener {
                    val appConfig = agApp.applicationConfig
                    val items = appConfig!!.items

                    // The full list opens only if some configured item shares this row's title;
                    // with no match the tap does nothing.
                    for (homeItem in items!!) {
                        if (homeItem.title == homeItemsRows!![rowPos].title) {
                            (context as HomeActivity).seeAll(rowPos)
                            break
                        }
                    }
                }
            }

            // A row with no entries is shrunk to 1 pixel and hidden instead of removed, so adapter
            // positions stay aligned with homeItemsRows indices.
            if (homeItemsRows!![rowPos].entries.size == 0) {
                val lp = holder.mTextView.layoutParams as RecyclerView.LayoutParams
                lp.height = 1
                holder.mTextView.layoutParams = lp
                holder.mTextView.visibility = View.GONE
            } else {
                if (homeItemsRows!![rowPos].sortType.size > 0) {
                    // Sorting mutates the row's own entries list on every bind, before the copy
                    // below is taken.
                    homeItemsRows!![rowPos].doSort()
                }
                //Set row view to visible
                val lp = holder.mTextView.layoutParams as RecyclerView.LayoutParams
                lp.height = RecyclerView.LayoutParams.WRAP_CONTENT
                holder.mTextView.layoutParams = lp
                holder.mTextView.visibility = View.VISIBLE
            }


            val mLayoutManager = LinearLayoutManager(
                    context, LinearLayoutManager.HORIZONTAL, false)

            if (holder.recyclerView != null) {
                holder.recyclerView.setLayoutManager(mLayoutManager)

                // The inner adapter gets a copy, so a later in-place sort of this row does not
                // reorder an adapter that is already attached.
                val newEntries = ArrayList<HomeItemEntry>()
                newEntries.addAll(homeItemsRows!![rowPos].entries)
                val adapter = ItemAdaptor(newEntries, context)
                holder.recyclerView.setAdapter(adapter)
            }
        }
    }

    /**
     * One extra slot holds the header, plus one for the footer when logged out; with 3 rows that
     * is 4 items logged in and 5 logged out, with the footer at position 4.
     */
    override fun getItemCount() = homeItemsRows!!.size + if (isLoggedIn) 1 else 2

    companion object {
        private val TAG = "HomeItemAdapter"
    }
}
