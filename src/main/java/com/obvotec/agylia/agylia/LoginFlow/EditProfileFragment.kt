/*
 * Shows an editable list of profile fields and saves changes both to the locally held profile and
 * to the server. onCreate reads the profile and field definitions from the arguments, and
 * onViewCreated builds an EditProfileAdaptor from them and shows it as a vertical list. The
 * adaptor is given this fragment and the shared registerValues map, and the update methods below
 * send the values they are passed. updateUserValue and updateUserMultiSelect write the values into
 * the application's profile before the request is sent. On a successful response they ask the
 * profile screens in the nav host to re-check user info, and failures show the error and re-enable
 * the submit button.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.EditProfileAdaptor
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileFragment : Fragment() {
    var user: UserProfile? = null
    var fields: Field?=null
    var act: BaseActivity? = null
    /**
     * Keeps insertion order and is handed to the adaptor in setAdaptor, so the adaptor and this
     * fragment work on the same map object.
     */
    internal var registerValues: LinkedHashMap<String, Any> = LinkedHashMap()
    /**
     * Set only by setAdaptor, which onViewCreated calls before attaching it to the list; reading
     * it before that throws.
     */
    internal lateinit var editListAdaptor: EditProfileAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getArguments() != null) {
            // Both keys are optional here, but setAdaptor needs "fields" to be present once the
            // view is created.
            user = getArguments()!!.getSerializable("userProfile") as UserProfile?
            fields = getArguments()!!.getSerializable("fields") as Field?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar's navigation arrow goes through the activity's normal back handling.
        requireView().findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { view -> getActivity()!!.onBackPressed() }
        // The update methods read act, so they can only run after the view has been created.
        act = getActivity() as BaseActivity?
        setAdaptor()
        requireView().findViewById<RecyclerView>(R.id.fields_list).setAdapter(editListAdaptor)
        // A LinearLayoutManager with no orientation given lays the rows out vertically.
        val manager = LinearLayoutManager(getContext())
        requireView().findViewById<RecyclerView>(R.id.fields_list).setLayoutManager(manager)
    }

    // Stores the changed values in the local profile and sends them to the server
    fun updateUserValue(values: HashMap<String, Any>) {
        // The username in this page's copy of the profile identifies the account in the request
        // body, and a missing "username" entry throws.
        val username = user!!.profile.get("username") as String?
        val body = UpdateUserBody(values, username!!)

        val agyliaApplication = act!!.getApplication() as AgyliaApplication
        val application = getActivity()!!.getApplication() as AgyliaApplication
        val papiEndpoint = PAPIEndpoint(application)
        // The application-wide profile is changed and handed to the profile service before the
        // request, so local state already holds the new values whatever the server answers.
        val userProfileInfo = application.userProfileInfo!!
        userProfileInfo.profile.putAll(values)
        agyliaApplication.userProfileService.updateUser(userProfileInfo)
        // The rows show this page's copy of the profile, so it keeps the saved values too.
        user!!.profile.putAll(values)
        papiEndpoint.updateUser(body, object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (response.isSuccessful) {
                    // Takes the activity's first fragment as the nav host. Inside it, each
                    // AccountDialogFragment is refreshed during the loop, and only the last
                    // ProfileFragment found is refreshed after it.
                    val navHostFragment = act!!.getSupportFragmentManager().fragments[0] as NavHostFragment
                    var profileFragment: ProfileFragment? = null
                    navHostFragment.childFragmentManager.fragments.forEach {
                        if (it is ProfileFragment) {
                            profileFragment = it
                        }
                        if (it is AccountDialogFragment) {
                            it.checkUserInfo()
                        }
                    }
                    profileFragment?.checkUserInfo()
                    (act as BaseActivity).forceUpdateUser = true

                }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {
                // Nothing to show once the user has left the page.
                view ?: return
                (getActivity() as BaseActivity).loginController.showSignupResultPage(t.toString())
                // Re-enables submit so the user can send the values again.
                requireView().findViewById<Button>(R.id.submitButton).setEnabled(true)
            }
        })
    }

    // Stores the values of all fields in the local profile and sends them to the server
    fun updateUserMultiSelect(values: LinkedHashMap<String, Any>) {
        val username = user!!.profile.get("username") as String?
        val body = UpdateUserBody(values, username!!)

        val agyliaApplication = act!!.getApplication() as AgyliaApplication
        val application = getActivity()!!.getApplication() as AgyliaApplication
        val papiEndpoint = PAPIEndpoint(application)
        val userProfileInfo = application.userProfileInfo!!
        // Unlike updateUserValue, this leaves this page's own copy in user unchanged; only the
        // application profile gets the values.
        userProfileInfo.profile.putAll(values)
        agyliaApplication.userProfileService.updateUser(userProfileInfo)
        papiEndpoint.updateUser(body, object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (response.isSuccessful) {
                    val navHostFragment = act!!.getSupportFragmentManager().fragments[0] as NavHostFragment
                    var profileFragment: ProfileFragment? = null
                    navHostFragment.childFragmentManager.fragments.forEach {
                        if (it is ProfileFragment) {
                            profileFragment = it
                        }
                        if (it is AccountDialogFragment) {
                            it.checkUserInfo()
                        }
                    }
                    profileFragment?.checkUserInfo()
                    (act as HomeActivity).forceUpdateUser = true
                }
            }

            // Failure handling matches updateUserValue, but here the activity is cast to
            // HomeActivity.
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                view ?: return
                (getActivity() as HomeActivity?)!!.loginController
                    .showSignupResultPage(t.toString())
                requireView().findViewById<Button>(R.id.submitButton).setEnabled(true)
            }
        })
    }

    // Sends the location without waiting for the result
    fun updateUserLocation(values: LinkedHashMap<String, Any>) {
        val username = user!!.profile.get("username") as String?
        val body = UpdateUserBody(values, username!!)

        // No local profile is touched here; the values go only to the server.
        val agyliaApplication = getActivity()?.getApplication() as AgyliaApplication
        val papiEndpoint = PAPIEndpoint(agyliaApplication)

        papiEndpoint.updateUser(body, object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                // The response is not acted on, so a rejected request passes silently and only a
                // failed call is reported.
                response.isSuccessful
            }
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                view ?: return
                (getActivity() as HomeActivity).loginController
                    .showSignupResultPage(t.toString())
                requireView().findViewById<Button>(R.id.submitButton).setEnabled(true)
            }
        })
    }

    fun setAdaptor() {
        // The adaptor gets the profile copy, this fragment and registerValues, which ties the list
        // rows to the update methods above.
        editListAdaptor = EditProfileAdaptor(getContext()!!, user, this, fields!!, registerValues)
    }
}
