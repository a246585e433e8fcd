/*
 * Shows the home screen's rows in a RecyclerView fed by a HomeViewModel shared with the host
 * activity, and refreshes them by syncing the catalogue. onCreate gets the activity-scoped view
 * model and asks it to rebuild rows. onViewCreated wires the adapter, an observer on the rows
 * LiveData and pull-to-refresh, then starts a sync. When the catalogue service calls back,
 * fetchedCatalogue rebuilds the rows, stops the refresh spinner, redraws the adapter and calls the
 * activity controller's checkUserInfo. onDestroy nulls the view model, which fetchedCatalogue
 * checks before doing any work.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.Util.ColorParsing

class HomeViewFragment : Fragment() {

    internal var mAdapter: HomeItemAdaptor? = null
    internal var playListView: RecyclerView? = null
    internal var isSignedIn: Boolean = false
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal var homeItemRows: List<HomeItemRow> = ArrayList<HomeItemRow>()
    internal lateinit var homeRowsObserver: Observer<List<HomeItemRow>>

    private var viewModel: HomeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this instance is shared with the activity and outlives this
        // fragment.
        viewModel = ViewModelProviders.of(this.activity!!).get(HomeViewModel::class.java)
        viewModel!!.updateRows()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A catalogue callback that arrives after this sees the null view model and returns early
        // in fetchedCatalogue.
        viewModel = null
        if(playListView != null)
        {
            playListView!!.adapter = null
        }
        mAdapter = null
        playListView = null

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val application = this.activity?.application as AgyliaApplication
        val theme = application.appTheme
        // The primary color comes from the theme, so without one the startup activity is launched
        // and the rest of view setup is skipped.
        if(theme == null)
        {
            startActivity(Intent((this.activity as Context?), StartupActivity::class.java))
            return
        }
        val colorString = theme.primaryColor!!
        val color = ColorParsing.ParseRGBA(colorString)

        // Sign-in state is read once per view; the adapter and onClickUser both use this snapshot
        // until the view is rebuilt.
        isSignedIn = (this.activity!!.application as AgyliaApplication).userProfileService.isSignedIn()

        playListView = getView()!!.findViewById(R.id.home_item_list)

        var layoutManager = LinearLayoutManager(context)
        playListView!!.layoutManager = layoutManager


        this.swipeRefreshLayout = getView()!!.findViewById(R.id.swipe_refresh)

        swipeRefreshLayout.setOnRefreshListener {
            startSync()
        }



        // The adapter starts with the empty initial list; real rows arrive through the observer
        // below.
        mAdapter = HomeItemAdaptor(this.homeItemRows, this.context!!, this, isSignedIn, color)

        playListView!!.adapter = mAdapter

        homeRowsObserver = Observer<List<HomeItemRow>>{ homeItemRows ->
            mAdapter!!.setHomeItems(homeItemRows!!)
        }

        // Tied to the view lifecycle, so the observer is dropped with the view. LiveData replays
        // its latest value, so rows posted in onCreate still reach the adapter.
        viewModel!!.rows.observe(this.viewLifecycleOwner, homeRowsObserver)

        // A sync runs each time the view is created, not only on pull-to-refresh.
        startSync()
    }
    fun onClickUser()
    {
        // Signed out opens the login dialog; signed in offers sign-out.
        if(!isSignedIn)
        {
            (activity as HomeActivity).loginController.showLoginDialog(false)
        }
        else {
            (activity as HomeActivity).loginController.showSignOutDialog()
        }
    }

    fun fetchedCatalogue(){

        // Null only after onDestroy, so a late sync result is ignored.
        if(viewModel == null) return
        viewModel = ViewModelProviders.of(this.activity!!).get(HomeViewModel::class.java)
        viewModel!!.updateRows()

        // Clears the spinner whether the sync came from a pull or from onViewCreated.
        swipeRefreshLayout.isRefreshing = false



        (this.activity as HomeActivity).controller.checkUserInfo(fetchedUserProfile())

    }

    fun startSync(){

        var appService = (this.activity!!.application as AgyliaApplication)
        var catalogueService = appService.catalogueService

        catalogueService.fetchCatalogue(object: CatalogueService.CatalogCallBack{
            override fun fetchedCatalog() {
                fetchedCatalogue()
            }
        })
    }


    fun fetchedUserProfile()
    {
        // Rebinds every visible row against the adapter's current data.
        mAdapter!!.notifyDataSetChanged()

    }
    override fun onResume() {
        super.onResume()

        // The flag is cleared after one rebuild, so later resumes skip it until the activity sets
        // it again.
        if((this.activity as HomeActivity).forceUpdateUser){

            viewModel = ViewModelProviders.of(this.activity!!).get(HomeViewModel::class.java)
            viewModel!!.updateRows()
            (this.activity as HomeActivity).forceUpdateUser = false
        }
    }

    companion object {
        fun newInstance(): HomeViewFragment = HomeViewFragment()
    }

}
