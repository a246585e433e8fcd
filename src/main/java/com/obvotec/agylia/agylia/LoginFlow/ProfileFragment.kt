/*
 * Shows the signed-in user's profile: name, email, avatar and a list of profile fields drawn from
 * the field definitions held by the application. onViewCreated wires the views, then
 * getProfileFields filters the fields, loads the avatar and calls checkUserInfo, which reads the
 * stored profile and builds the list through showFields. A swipe runs startSync, which fetches the
 * profile, saves it, then fetches the field definitions and redraws, and showFields stops the
 * spinner. onResume rereads the stored profile, opens the editor once when a "go_to_edit" argument
 * was passed, and offers a catalogue refresh when the hosting activity's forceUpdateUser flag is
 * set.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.UserService.AvatarService
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.LinkedHashMap

/**
 * Must be hosted by a BaseActivity, because most methods cast activity or context to it without
 * checking.
 */
class ProfileFragment : Fragment() {

    internal var map : LinkedHashMap<UserProfile, ProfileField> = LinkedHashMap()

    internal lateinit var list : RecyclerView

    /**
     * Assigned only by checkUserInfo when the user is signed in; showFields and the edit button
     * read it, so it must be set before they run.
     */
    lateinit var userProfile : UserProfile

    internal lateinit var headerView : View

    internal lateinit var adaptor : ProfileFieldsAdaptor

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    internal lateinit var nameText : TextView
    internal lateinit var emailText : TextView

    /**
     * Set from the "go_to_edit" argument in onViewCreated and consumed once in onResume.
     */
    var editProfile : Boolean = false

    /**
     * Counts taps on the avatar and is never reset, so the block in the tap listener runs on the
     * sixth tap and every tap after it.
     */
    var touches : Int = 0

    /**
     * Field definitions taken from the application, with admin-only entries removed and three
     * names rewritten by getProfileFields; null until the application holds them.
     */
    var field : Field? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.profile_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list = view.findViewById(R.id.profile_fields)

        nameText = view.findViewById(R.id.name_txt)
        emailText = view.findViewById(R.id.email_txt)

        swipeRefreshLayout = requireView().findViewById(R.id.swipe_refresh)
        // A swipe gesture starts the fetch chain in startSync.
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            startSync()
        })

        // Runs before the edit button is wired; it also loads the avatar and, through
        // checkUserInfo, fills the name, email and list.
        getProfileFields()
        val toolbar : Toolbar = requireView().findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener { view ->
            activity!!.onBackPressed()
        }

        if((activity as BaseActivity).canEditProfile()) {
            val editButton: ImageButton = requireView().findViewById(R.id.edit_btn)
            editButton.setOnClickListener { view ->
                Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")
                val bundle = Bundle()
                // The edit screen receives the current profile and the filtered field definitions
                // under these two keys.
                bundle.putSerializable("userProfile", userProfile)
                bundle.putSerializable("fields", field)
                findNavController().navigate(
                    R.id.action_profileFragment2_to_editProfileFragment,
                    bundle
                )
            }
        }
        else {
            val editButton: ImageButton = requireView().findViewById(R.id.edit_btn)
            // No listener is set in this branch, so the callOnClick in onResume does nothing for
            // users who cannot edit.
            editButton.visibility = View.INVISIBLE
        }
        // Only records the request; the navigation itself happens in onResume by clicking the edit
        // button.
        if(arguments != null&&  arguments!!.containsKey("go_to_edit")){
            editProfile = true;
        }
    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the edit screen rebuilds the list from the
        // stored profile.
        checkUserInfo()
        if(editProfile){
            // Removing the key and clearing the flag keeps later resumes from opening the editor
            // again.
            arguments!!.remove("go_to_edit")
            editProfile = false
            val editButton: ImageButton = requireView().findViewById(R.id.edit_btn)
            editButton.callOnClick()
        }
        // The hosting activity sets this flag; when it is true the user is asked whether to
        // refresh the catalogue.
        if((activity as BaseActivity).forceUpdateUser) {
            (activity as BaseActivity).controller
            showUpdatedUser()
        }
    }

    fun startSync(){

        Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")

        map.clear()
        // Requires field to be loaded; a swipe while it is null throws here.
        field!!.fields.clear()

        fetchUpdatedUserInfo()

    }

    fun fetchUpdatedUserInfo(){
        val app = activity!!.application as AgyliaApplication
        // When signed out, no request is made.
        if(app.userProfileService.isSignedIn()) {
            val endpoint = PAPIEndpoint(app)
            val username = app.userProfileService.getUsername()

            endpoint.GetUserProfile(username, object : Callback<UserProfile> {
                override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                    if (response.isSuccessful) {
                        // The profile is saved before the fields are fetched, so the later
                        // checkUserInfo reads the new profile from storage.
                        app.userProfileService.saveUserProfileInfo(response.body()!!)
                        fetchUpdatedFieldsInfo()
                    }
                }

                override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                    val logger = Logger.getInstance()
                    logger.createFlurryLog("HomeActivityController", "Failed to fetch user information $username")
                }
            })
        }
    }

    fun fetchUpdatedFieldsInfo(){
        // The user may have left the page while the profile was fetched.
        val app = activity?.application as? AgyliaApplication ?: return
        val endpoint = PAPIEndpoint(app)

        endpoint.GetProfileFields(object : Callback<Field> {
            override fun onResponse(call: Call<Field>, response: Response<Field>) {
                if (response.isSuccessful) {
                    // Stored on the application before the view check, so a later getProfileFields
                    // picks the new definitions up even if this page has gone.
                    app.fields = response.body()!!
                    // A page no longer shown does this when its view is made again.
                    view ?: return
                    // Rereads app.fields, filters and renames them, reloads the avatar and calls
                    // checkUserInfo, which already calls showFields once before the second call
                    // below.
                    getProfileFields()
                    showFields()
                }
            }

            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
            }
        })
    }

    fun getImage(view : View){
        // The header view is looked up here and kept in headerView.
        headerView = view.findViewById(R.id.header_view)
        val userImage : CircleImageView = view.findViewById(R.id.user_img);
        userImage.setOnClickListener {
            touches++
            if(touches > 5){
                val activity = context as BaseActivity
                val app = activity.agyliaApplication

                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                var clip: ClipData = ClipData.newPlainText("simple text", app.fbToken)
                Toast.makeText(context, "Firebase to clipboard", Toast.LENGTH_LONG)
            }
        }

        val app = activity?.application as AgyliaApplication
        val endpoint = AvatarService()
        // Throws if no profile is stored; this path runs from getProfileFields whether or not the
        // user is signed in.
        val userProfileFromRealm = app.userProfileService.getUserProfileFromRealm()!!

        // The height is read at call time; before the view's first layout pass it is 0.
        val url = endpoint.getProfileImageURL(userProfileFromRealm.email, userImage.height)
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                // The bitmap is set inside the Palette listener, which runs on the main thread
                // once palette generation finishes, so the image appears only after that step.
                Palette.from(bitmap!!).generate {
                    run {
                        userImage.setImageBitmap(bitmap)
                    }
                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }

        }
        Picasso.get().load(url).into(target)

    }

    fun getProfileFields(){
        val app = activity?.application as AgyliaApplication
        field = app.fields
        if(field != null) {
            // Admin-only entries are dropped from the list before anything is shown.
            field!!.fields.removeAll { x -> x.isAdminOnly  }
            for (field in field!!.fields) {

                // Rewrites the name in place, for example a field named "sn" becomes "surname";
                // any other name is left unchanged.
                when (field.name) {
                    "sn" -> field.name = "surname"
                    "cn" -> field.name = "name"
                    "givenName" -> field.name = "forename"
                }
            }
        }
        // requireView throws if the view is gone, which is why fetchUpdatedFieldsInfo checks the
        // view before calling this method.
        var view = requireView()
        getImage(view)
        checkUserInfo()
    }

    fun checkUserInfo(){
        val app = activity!!.application as AgyliaApplication

        if(app.userProfileService.isSignedIn()) {
            // Assumes a signed-in user always has a stored profile.
            userProfile = (activity as BaseActivity).getUserProfileFromRealm()!!

            // Adds a listener that only logs, and another one on each call.
            userProfile.addChangeListener {
                    userProfile ->
                Log.v("CHANGE", "CHANGED")
            }
             // Needs userProfile, which was assigned just above.
             showFields()
            // For example, forname "Ann" and surname "Lee" give "Ann Lee".
            val name = userProfile.forname+ " " + userProfile.surname
            val email = userProfile.email
            nameText.text = name
            emailText.text = email
        }
    }

    fun showFields(){

        val linearLayoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.profile_fields).context,
            linearLayoutManager.orientation
        )
        requireView().findViewById<RecyclerView>(R.id.profile_fields).addItemDecoration(dividerItemDecoration)


        val act = activity as BaseActivity
        // Builds a new adapter each time from the current profile and field list; field must not
        // be null here.
        adaptor = ProfileFieldsAdaptor(act, userProfile, field!!.fields)
        requireView().findViewById<RecyclerView>(R.id.profile_fields).adapter = adaptor

        requireView().findViewById<RecyclerView>(R.id.profile_fields).layoutManager = linearLayoutManager

        // Stops the spinner started by a swipe; it also runs harmlessly on plain redraws.
        swipeRefreshLayout.isRefreshing = false
    }

    fun showUpdatedUser(){
        val act : HomeActivity?
        if(context is HomeActivity) {
            act = (context as HomeActivity)
            val builder = AlertDialog.Builder(act as Context).setTitle("Profile Updated")
                ?.setMessage("We have updated your profile, you may need to refresh your catalogue. Would you like to refresh now?")
                ?.setPositiveButton("Refresh") { dialog: DialogInterface, which: Int ->
                    act.forceUpdateUser = true
                    refreshCatalogue()
                }
                ?.setNeutralButton("Cancel ") { dialog: DialogInterface, which: Int ->
                    act.forceUpdateUser = false
                }
                ?.setOnDismissListener {
                    act.forceUpdateUser = false
                    if (act.forceUpdateUser) {
                        act.backgroundCatalogueRefresh(true)
                    }
                }

            val alert = builder?.create()
            alert?.show()
        }

    }

    fun refreshCatalogue(){
        val app = activity!!.application as AgyliaApplication

        // Only a successful sync shows a toast. It uses the application context, so the toast can
        // still appear after this page has gone.
        app.catalogueService.syncStatements(object : CatalogueService.UpdateCatalogueCallback{
            override fun onStatementSyncComplete(success: Boolean) {
                if (success){
                    Toast.makeText(app, "Refresh complete", Toast.LENGTH_LONG).show()
                }
            }

        })

    }

}
