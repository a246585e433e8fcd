/*
 * Shows the home screen's tiles as a vertical list backed by a HomeViewModel shared with the
 * hosting activity, and turns taps on tiles into navigation, login dialogs or activity actions.
 * The view model is fetched in onCreate, and onViewCreated builds the adapter from the model's
 * tiles. Pull to refresh runs startSync, which syncs statements, then fetches the catalogue only
 * if that sync succeeds, and then calls fetchedCatalogue to rebuild rows and redraw the list. The
 * hasBeenPressed flag blocks further tile actions until onResume clears it.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.net.Uri
import android.os.Bundle
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R

class TileFragment : Fragment() {
    /**
     * Taken from the activity's ViewModelProviders scope, so fragments of the same activity share
     * one instance; it is fetched again whenever rows are rebuilt.
     */
    lateinit var model: HomeViewModel
    lateinit var adapter : TilesAdapter
    /**
     * Set by each tile branch that acts and cleared only in onResume, so repeated taps before the
     * fragment resumes do nothing.
     */
    var hasBeenPressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment has no activity, since later code reads the model without null
        // checks.
        model = activity?.run {
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        } ?: throw Exception("Invalid activity")
        sharedElementEnterTransition =
            TransitionInflater.from(context)
                .inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_tiles, container, false)
        // tapItem casts this to TransitionSet, so the inflated resource has to be a transition
        // set.
        exitTransition =
            TransitionInflater.from(context)
                .inflateTransition(R.transition.exit_tile_details_transition)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Re-enables tile taps after returning from a screen that a tile opened.
        hasBeenPressed = false

        // With no tiles to show, this screen hands over to the home fragment instead.
        if(!(activity as HomeActivity).hasTiles) {
            (activity as HomeActivity).navController?.navigate(R.id.home_fragment_nav)
        }
        // The flag is cleared after one rebuild, so each request refreshes the rows once.
        if((activity as HomeActivity).forceUpdateUser) {
            val model = activity?.run {
                ViewModelProviders.of(this!!).get(HomeViewModel::class.java)
            }
            this.model = model!!
            this.model.updateRows()
            (activity as HomeActivity).forceUpdateUser = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)

        val llm = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        rv.setLayoutManager(llm)
        val application = activity!!.application as AgyliaApplication
        val userService = application.userProfileService
        userService.isSignedIn()
        // getTiles must not be null here, or the !! throws before the list is shown.
        val tiles = this.model.getTiles()!!
        Log.d("ITEMS", tiles.size.toString())
        populateTiles(tiles)
    }


    /**
     * Uses view!!, so it can only run while the fragment's view exists; the refresh listener set
     * here is how a pull reaches startSync.
     */
    fun populateTiles(tiles : List<HomeTile>) {
        this.adapter = TilesAdapter(tiles, this,activity as BaseActivity)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { startSync() }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)

    }

    /**
     * Shows the login dialog to a signed-out user and the sign-out dialog to a signed-in one.
     */
    fun tapUser() {
        val application = activity!!.application as AgyliaApplication
        val userService = application.userProfileService
        if(!userService.isSignedIn())  {
            (activity as HomeActivity).loginController.showLoginDialog(false)
        } else {
            (activity as HomeActivity).loginController.showSignOutDialog()
        }
    }

    // Performs the tapped tile's action, chosen by the scheme of its action URI
    fun tapItem(position: Int, titleImage: ImageView?, titleView: TextView, areaView: TextView) {
        // Guards against a second tap starting another action while the first is still under way.
        if(!hasBeenPressed) {
            val activity = context as HomeActivity
            val tile = model.getTiles().get(position)
            val uri = Uri.parse(tile.action)
            when(uri.scheme) {
                "playlistitem" -> {
                    hasBeenPressed = true
                    if(uri.host.equals("static")) {
                        val playlistName = uri.path!!.substring(1)
                        val itemRef = uri.getQueryParameter("name")
                        val row = model.buildRowForPlaylistName(playlistName)
                        row?.let {
                            // Only the first entry whose ref matches is run; if no row or entry is
                            // found nothing happens, yet hasBeenPressed stays true.
                            val entry = it.entries.firstOrNull { it.ref == itemRef }
                            entry?.let {
                                (activity.controller.performAction(it.action))
                            }

                        }
                    }
                }
                "playlist" -> {
                    hasBeenPressed = true
                    (exitTransition as TransitionSet).excludeTarget(titleView, true)

                    // Names carry the position, so tile 3 shares text-3, area-3 and, when it has
                    // an image, image-3 with the next screen.
                    val extras = FragmentNavigator.Extras.Builder()
                        .addSharedElement(titleView, "text-${position}")
                        .addSharedElement(areaView, "area-${position}")
                    if(titleImage != null) {
                        extras.addSharedElement(titleImage, "image-${position}")
                    }

                    val  controller = Navigation.findNavController(view!!)
                    Log.v("HERE HERE", "${position}")
                    // Only the position is passed, under tilePosition, not the tile itself.
                    controller.navigate(
                        R.id.action_tile_fragment_nav_to_tileDetailFragment,
                        bundleOf("tilePosition" to position),
                        null,
                        extras.build())
                }
                "command" -> {
                    hasBeenPressed = true
                    val base = this@TileFragment.activity as BaseActivity
                    val controller = LoginController(base)
                    // The name is lower-cased, so showUser and showuser match alike; a missing
                    // name throws, and any other name does nothing but still sets hasBeenPressed.
                    when(uri.getQueryParameter("name")!!.toLowerCase()) {
                        "showregistration" -> controller.showRegisterFromTile()
                        "showuser" -> controller.showLoginDialog(false);
                    }
                }
                "link" -> {
                    hasBeenPressed = true
                    // Link tiles pass their raw action string to the activity's controller.
                    activity.controller.performAction(tile.action)
                }
                "feed" -> {
                    hasBeenPressed = true
                    val bundle = Bundle()
                    bundle.putString(RssFragment.TITLE, tile.title)
                    // The tile's whole action string, scheme included, is passed as the feed URL.
                    bundle.putString(RssFragment.FEED_URL, tile.action)
                    val controller = Navigation.findNavController(view!!)
                    controller.navigate(R.id.action_tile_fragment_nav_to_rssFragment, bundle)

                }
            }
            (exitTransition as TransitionSet).excludeTarget(titleView, true)
        }

    }

    /**
     * Fetches the model from the activity scope again and rebuilds its rows before the adapter
     * redraws.
     */
    fun fetchedCatalogue() {
        val model = activity?.run {
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        }
        this.model = model!!
        this.model.updateRows()
        // List tiles read their items from the catalogue as they are bound.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        // These checks let a catalogue that arrives after the view is gone pass without throwing.
        if (view?.findViewById<View>(R.id.swipeRefresh) != null) {

            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.isRefreshing())
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.setRefreshing(false)
        }
    }

    fun startSync() {
        val application = activity!!.application as AgyliaApplication
        val catalogueService = application.catalogueService

        // The catalogue is fetched only after a successful statement sync; on failure no further
        // call is made.
        catalogueService.syncStatements(object: CatalogueService.UpdateCatalogueCallback {
            override fun onStatementSyncComplete(success: Boolean) {
                if(success) {
                    application.catalogueService.fetchCatalogue(object : CatalogueService.CatalogCallBack {
                        override fun fetchedCatalog() {
                            // A catalogue that comes after the fragment has left its activity is not shown.
                            val activity = activity as? HomeActivity ?: return
                            fetchedCatalogue()
                            var prefs : PreferencesController = (activity as HomeActivity).preferencesController!!
                            prefs.needsToSync
                            // List preferences are loaded only for a signed-in user.
                            if (application.userProfileService.isSignedIn()) {
                                prefs = (activity as HomeActivity).preferencesController!!
                                prefs.getListPrefs(application)
                            }
                        }
                    })
                }
            }
        })
    }

    fun foundContent() {
        // Unlike fetchedCatalogue this uses !!, so it throws when called without a view.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!.setRefreshing(false)
    }
}
