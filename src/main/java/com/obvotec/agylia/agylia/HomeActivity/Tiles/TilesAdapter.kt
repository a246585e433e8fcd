/*
 * Feeds a RecyclerView of home tiles with one extra header row at position 0, so every adapter
 * position above zero maps to items[position - 1]. getItemViewType picks a layout resource from
 * the tile's type string and returns that resource id as the view type, which onCreateViewHolder
 * inflates directly. onBindViewHolder fills the header with the user's avatar or a default icon
 * and hands each tile to CardViewHolder.bindItem. bindItem sets text through a lowercase-keyed
 * translation map, loads images with Picasso, wires taps back to the fragment and, for list tiles,
 * builds up to three sub-rows.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.UserService.AvatarService
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class TilesAdapter(private val items: List<HomeTile>, val fragment: TileFragment, var baseActivity: BaseActivity) :
	RecyclerView.Adapter<TilesAdapter.CardViewHolder>() {

	/**
	 * The returned value is a layout resource id, so onCreateViewHolder can pass viewType straight
	 * to inflate; for example, position 3 reads items[2].
	 */
	override fun getItemViewType(position: Int): Int {
		if(position == 0)
			return R.layout.home_list_header

		// This child is actually one back because of the header
		val tile = items[position-1]
		when(tile.type) {
			"detail-cell" -> return R.layout.viewholder_tile_details
			"title-cell" -> return R.layout.viewholder_tile_title
			"list-cell" -> return R.layout.viewholder_tile_list
		}
		// Any type other than the three listed strings throws here, which stops the list from
		// being laid out.
		throw Exception("Unknown tile type: ${tile.type}")
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {

		val itemView = LayoutInflater.from(parent.context)
			.inflate(viewType, parent, false)

		return CardViewHolder(
			itemView,
			fragment,
			baseActivity
		)

	}

	override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
		// Check whether we're signed in
		val application = fragment.context!!.applicationContext as AgyliaApplication
		val isSignedIn: Boolean = application.userProfileService.isSignedIn()

		// NB The first item in the list is actually a header
		if(position == 0) {
			val userBtn = viewHolder.itemView.findViewById<CircleImageView>(R.id.user_btn)

			// Update the button based on whether or not we're signed in
			if(isSignedIn) {
				// Being signed in is taken to mean a stored profile exists; the !! throws if it
				// does not.
				val profile = baseActivity.getUserProfileFromRealm()!!

				val avatarService = AvatarService();
				// The avatar is requested at the button's current height, which is 0 if the button
				// has not been laid out yet.
				val url = avatarService.getProfileImageURL(profile.email, userBtn.height)
				Picasso.get()
					.load(url)
					.fit()
					.centerCrop()
					.into(userBtn)
			} else {
				userBtn.setBackgroundResource(R.drawable.ic_person_black_24dp)
			}

			userBtn.setOnClickListener {
				fragment.tapUser()
			}

		} else if(position > 0) {
			// NB The first item in the list is actually a header
			viewHolder.bindItem(position - 1, items[position - 1])
		}
	}

	/**
	 * The count includes one row for the header, so an empty items list still shows the header.
	 */
	override fun getItemCount() = items.size+1

	class CardViewHolder(val view: View, val fragment: TileFragment, activity: BaseActivity) : RecyclerView.ViewHolder(view) {

		val ag = activity.applicationContext as AgyliaApplication

		/**
		 * Looks up the lowercase form of the text; on a miss it logs under TRANSLATION_MISSING and
		 * returns the text unchanged.
		 */
		fun translateText(text: String): String {
			val translation = ag.translationMap
			var result = text


			if(translation.containsKey(text.lowercase())) {
				result = translation.getValue(text.lowercase())
			}
			else Log.v("TRANSLATION_MISSING", text.toString())
			return result
		}



		fun bindItem(position: Int, item: HomeTile) {
			// Transition names are keyed by the tile index, which the adapter has already shifted,
			// so tile 2 gets "card-2", "area-2", "text-2" and "image-2" for shared-element
			// transitions.
			itemView.findViewById<MaterialCardView>(R.id.innerCard).transitionName = "card-$position"
			itemView.findViewById<MaterialCardView>(R.id.innerCard).clipToOutline = true

			itemView.findViewById<TextView>(R.id.areaText).text = item.area
			itemView.findViewById<TextView>(R.id.areaText).transitionName = "area-$position"

			itemView.findViewById<TextView>(R.id.titleText).transitionName = "text-$position"
			itemView.findViewById<TextView>(R.id.titleText).text = item.title
			// The raw title is set first, then read back and translated; the area text is handled
			// the same way on the next line.
			itemView.findViewById<TextView>(R.id.titleText).text = translateText(itemView.findViewById<TextView>(R.id.titleText).text.toString())
			itemView.findViewById<TextView>(R.id.areaText).text = translateText(itemView.findViewById<TextView>(R.id.areaText).text.toString())

			// Some tile layouts have no descriptionText, so findViewById returns null and the
			// description is skipped.
			if(itemView.findViewById<TextView>(R.id.descriptionText) != null) {
				itemView.findViewById<TextView>(R.id.descriptionText).text = item.detail
				itemView.findViewById<TextView>(R.id.descriptionText).text = translateText(itemView.findViewById<TextView>(R.id.descriptionText).text.toString())
			}

			// Once laid out, give the description the lines the title leaves free
			itemView.findViewById<TextView>(R.id.titleText).post {
				if(itemView.findViewById<TextView>(R.id.descriptionText) != null) {
					val maxLines = 4
					// The title and the description share four lines: a one-line title leaves
					// three for the description, and a four-line title leaves none.
					itemView.findViewById<TextView>(R.id.descriptionText).maxLines =
						maxLines -
								itemView.findViewById<TextView>(
									R.id.titleText
								).lineCount
				}
			}

			// An image loads only when the layout has imageView and the tile has an image; the
			// placeholder shows while loading and on error.
			if(itemView.findViewById<ImageView>(R.id.imageView) != null && item.image != null) {
				itemView.findViewById<ImageView>(R.id.imageView).transitionName = "image-$position"
				Picasso.get()
					.load(item.image!!.source)
					.fit()
					.centerCrop()
					.placeholder(R.drawable.placeholder)
					.error(R.drawable.placeholder)
					.into(itemView.findViewById<ImageView>(R.id.imageView));
			}

			itemView.findViewById<MaterialCardView>(R.id.innerCard).setOnClickListener {
				val imageView = itemView.findViewById<ImageView>(R.id.imageView)
				val titleView = itemView.findViewById<TextView>(R.id.titleText)
				val areaText = itemView.findViewById<TextView>(R.id.areaText)

				// The views are looked up at tap time; imageView is null for layouts without one.
				fragment.tapItem(position, imageView, titleView, areaText)
			}

			if(item.type == "list-cell") {
				val layout = itemView.findViewById<LinearLayout>(R.id.cardItemsList)
				val all_items = fragment.model.getItemsForTile(item)
				// Keeps at most the first three entries: five items show three, and two items show
				// two.
				val items = all_items.subList(0, minOf(3, all_items.size))

				// Clear current layout
				layout.removeAllViews()
				// Each entry adds its row plus a divider, so the removeAllViews above keeps a
				// recycled holder from stacking old rows.
				for(item in items) {
					val view = LayoutInflater.from(fragment.context).inflate(R.layout.viewholder_tile_details_entry, layout, false)
					layout.addView(view)

					val titleView = view.findViewById<TextView>(R.id.titleText)
					val descriptionView = view.findViewById<TextView>(R.id.descriptionText)
					val imageView = view.findViewById<ImageView>(R.id.titleImage)

					titleView.text = item.title
					descriptionView.text = item.detail
					Picasso.get()
						.load(item.image)
						.resize(200, 150)
						.centerCrop()
						.into(imageView);

					// Once laid out, give the description the lines the title leaves free
					titleView.post {
						val maxLines = 4
						// The same four-line budget as the main description applies to each
						// sub-row.
						descriptionView.maxLines = maxLines - titleView.lineCount
					}

					// Add a divider
					val divider = View(fragment.context)
					divider.setBackgroundColor(fragment.resources.getColor(R.color.tileListDivider))
					// The height of 1 is in raw pixels, because LayoutParams takes pixel sizes.
					divider.layoutParams = ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						1 //height of divider
					)
					layout.addView(divider)
				}
				}
			}
		}
	}
