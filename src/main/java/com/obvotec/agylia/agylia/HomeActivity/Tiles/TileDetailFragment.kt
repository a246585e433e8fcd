/*
 * Shows the detail screen for one home tile, picked by index from the HomeViewModel that the
 * activity owns. onCreate gets the shared model, onCreateView inflates the layout and sets the
 * shared-element enter transition, and onViewCreated reads the "tilePosition" argument, looks up
 * the tile and calls bind. bind fills the header image, area and title, gives them transition
 * names built from the index, and puts either a TileDetailsAdapter or an EmptyTileAdaptor on the
 * item list. Rows call tapItem back, and it hands the item's action to the host HomeActivity's
 * controller.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.os.Bundle
import android.text.TextUtils
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.R
import com.google.android.material.appbar.MaterialToolbar
import com.squareup.picasso.Picasso

class TileDetailFragment : Fragment() {

    var tile : HomeTile? = null
    /**
     * Stays -1 until onViewCreated reads the argument; transition names are built from it.
     */
    var tileIndex : Int = -1
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var model : HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity makes this fragment share one model instance with the activity's
        // other fragments; a detached fragment throws instead.
        model = activity?.let {
            ViewModelProviders.of(it).get(HomeViewModel::class.java)
        } ?: throw Exception("Invalid activity")
    }

    override fun onCreateView(inflator: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = layoutInflater.inflate(R.layout.fragment_tile_details, container, false)
        // The enter transition is set before the view is returned, so it is in place when the
        // fragment enters.
        prepareSharedElementTransition(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle throws. A missing key reads as 0, and an index outside
        // model.getTiles() throws.
        tileIndex = arguments!!.getInt("tilePosition")
        tile = model.getTiles()[tileIndex]
        if (tile != null) {
            bind()
        }
    }

    fun bind() {
        val t = tile!!
        // For "detail-cell" tiles the header image's top is pinned to the top of the constraint
        // layout; other tile types keep the layout as inflated.
        if (t.type == "detail-cell") {
            val constraintSet = ConstraintSet()
            constraintSet.clone(view?.findViewById<ConstraintLayout>(R.id.constraintLayout))
            constraintSet.connect(R.id.titleImage, ConstraintSet.TOP, R.id.constraintLayout, ConstraintSet.TOP)
            constraintSet.applyTo(view?.findViewById<ConstraintLayout>(R.id.constraintLayout))
        }
        // Shared-element transitions pair views by name, so index 2 yields "image-2", "area-2" and
        // "text-2" for these three views.
        view!!.findViewById<ImageView>(R.id.titleImage).transitionName = "image-$tileIndex"
        if (t.image != null) {
            val f = Picasso.get().load(t.image!!.source).fit().centerCrop().noFade()
            f.into(view?.findViewById<ImageView>(R.id.titleImage))
        } else {
            val adjustedImage = view!!.findViewById<ImageView>(R.id.titleImage)
            // With no image the header collapses to zero height instead of leaving an empty area.
            adjustedImage.layoutParams.height = 0
        }
        view!!.findViewById<TextView>(R.id.areaText).transitionName = "area-$tileIndex"
        val areaText = view!!.findViewById<TextView>(R.id.areaText)
        areaText.text = t.area
        (activity as BaseActivity).translateView(areaText)
        view!!.findViewById<TextView>(R.id.titleText).transitionName = "text-$tileIndex"
        val titleText = view!!.findViewById<TextView>(R.id.titleText)
        titleText.text = t.title
        (activity as BaseActivity).translateView(titleText)
        titleText.ellipsize = TextUtils.TruncateAt.END


        val toolbar = view!!.findViewById<MaterialToolbar>(R.id.toolbar)
        // The toolbar's navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }


        // A tile with items gets one row per item; a tile with no items gets the single
        // placeholder row from EmptyTileAdaptor.
        if (model.getItemsForTile(t).isEmpty().not()) {
            val adapter = TileDetailsAdapter(this, t, model.getItemsForTile(t))
            view!!.findViewById<RecyclerView>(R.id.itemList).adapter = adapter

        } else {
            val adaptor = EmptyTileAdaptor(context!!, this, t)
            view!!.findViewById<RecyclerView>(R.id.itemList).adapter = adaptor
        }

        // Both the layout manager and the divider are added each time bind runs, so calling bind
        // again on the same view adds another divider decoration.
        view!!.findViewById<RecyclerView>(R.id.itemList).layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.itemList).addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
    }


    fun tapItem(item: HomeItemEntry, titleImage: ImageView) {
        // The context must be a HomeActivity; the tap only forwards the item's action to that
        // activity's controller.
        val act = context!! as HomeActivity
        act.controller.performAction(item.action)
    }

    fun prepareSharedElementTransition(view : View) {
        val transition = TransitionInflater.from(context).inflateTransition(R.transition.image_shared_element_transition)
        sharedElementEnterTransition = transition
    }


}
