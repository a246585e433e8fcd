/*
 * Builds the account screen, whose host activity must be a BaseActivity. onCreate reads the list
 * of row labels from a text file in the app's storage. onCreateView inflates the layout, sends
 * each row's clicks to the activity's LoginController, hides rows by config or package name, and
 * fills in the user's details. onViewCreated translates every TextView in the view tree and may
 * forward to the profile screen. onResume then attaches the label list to the RecyclerView.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.UserService.AvatarService
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

/**
 * @see R.layout.logout_dialog_layout
 */
class AccountDialogFragment : Fragment() {

    /**
     * Row labels for configList, one per line of order.txt, handed to ConfigAdaptor in onResume;
     * stays empty when the file can't be read.
     */
    internal var buttons:ArrayList<String> = ArrayList()

    internal lateinit var loginController: LoginController
    internal lateinit var logout:View
    internal lateinit var doneButton: TextView
    internal lateinit var storageButton:View
    internal lateinit var userName:TextView
    internal lateinit var userEmail:TextView
    internal lateinit var userHolder:View
    internal lateinit var imageView: ImageView
    internal lateinit var configList:RecyclerView

    @Throws(IOException::class)
    private fun getArrayOfStrings(): ArrayList<String>{
        // Lines of user-info/order.txt under the activity's files directory become entries in file
        // order; a missing file raises FileNotFoundException, which is an IOException.
        val filename = "${activity?.filesDir?.absolutePath}/user-info/order.txt"
        val bufferedReader = BufferedReader(FileReader(filename))
        val items = ArrayList<String>()
        var inputString = bufferedReader.readLine()
        while (inputString != null) {
            items.add(inputString)
            inputString = bufferedReader.readLine()
        }
        bufferedReader.close()
        return items
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A read failure is only printed, so buttons keeps its empty default and the list shows no
        // rows.
        try{
            buttons = getArrayOfStrings()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.logout_dialog_layout, container, false)
        val primaryColor = (activity as BaseActivity).agyliaApplication.appTheme?.primaryColor
        // The controller comes from the host activity here, replacing any value passed earlier
        // through setLoginController.
        loginController = (activity as BaseActivity).loginController
        val applicationConfig = (activity as BaseActivity).application
        val basicApplicationConfig = applicationConfig as AgyliaApplication

        logout = view.findViewById(R.id.logout_btn)
        doneButton = view.findViewById(R.id.done_btn)
        storageButton = view.findViewById(R.id.manage_storate_btn)
        userName = view.findViewById(R.id.user_name_txt)
        userEmail = view.findViewById(R.id.user_email_txt)
        userHolder = view.findViewById(R.id.user_holder)
        userHolder.setOnClickListener {
            findNavController().navigate(R.id.action_logoutDialogFragment_to_profileFragment2)
        }

        logout.setOnClickListener {
            loginController.logout()
        }

        doneButton.setOnClickListener {
            // Done closes this screen by handing the back action to the activity.
            activity?.onBackPressed()
        }

        storageButton.setOnClickListener {
            loginController.startManageStoreActivity()

        }
        val certBtn = view?.findViewById<RelativeLayout>(R.id.certBtn)
        val approvalsBtn = view?.findViewById<RelativeLayout>(R.id.approvals_btn)
        // The certificates row stays only when showCerts is exactly true; a null config or null
        // flag also hides it, and GONE removes its space.
        if(basicApplicationConfig.applicationConfig?.showCerts == true){
            certBtn?.setOnClickListener{
                loginController.showCerts()
            }
        } else {
            certBtn?.visibility = View.GONE
        }


        val bookmarkBtn = view?.findViewById<RelativeLayout>(R.id.bookmarkBtn)
        bookmarkBtn?.setOnClickListener {
            loginController.showBookmarks()
        }

        val likesBtn = view?.findViewById<RelativeLayout>(R.id.likesBtn)
        likesBtn?.setOnClickListener {
            loginController.showLikes()
        }

        approvalsBtn?.setOnClickListener {
            loginController.showApprovals()
        }
        imageView = view.findViewById(R.id.avatar_img)
        configList = view.findViewById(R.id.config_list)
        checkUserInfo()

        // For this one package name the approvals, bookmark and likes rows become INVISIBLE, which
        // keeps their space, unlike the GONE cert row; this runs only if the layout has the
        // approvals row.
        if((activity as BaseActivity).packageName == "com.agylia.apps.cim.cpd" && approvalsBtn != null){
            approvalsBtn.visibility = View.INVISIBLE
            bookmarkBtn?.visibility = View.INVISIBLE
            likesBtn?.visibility = View.INVISIBLE
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Translation starts from the parent container, not this fragment's own root, so sibling
        // views in that container are translated too.
        val dialogRoot = view.parent as ViewGroup
        recursiveLoopChildren( dialogRoot)
        // The flag is copied into a fresh bundle and removed from arguments before navigating, so
        // returning here and rerunning onViewCreated does not open the profile again.
        if((arguments != null) && arguments!!.containsKey("go_to_edit")){
            val args = Bundle()
            args.putBoolean("go_to_edit",arguments!!.get("go_to_edit") as Boolean)
            arguments!!.remove("go_to_edit")
            findNavController().navigate(R.id.action_logoutDialogFragment_to_profileFragment2, args)
        }
    }

    fun checkUserInfo(){
        val user = (activity as BaseActivity).getUserProfileFromRealm()
        val avatar = user?.email
        val username = user?.username
        val name = user?.name




        // The avatar is looked up by email into imageView; the email text field shows
        // username.toString(), which reads "null" when no username is stored.
        AvatarService(user!!.email).getProfileImageURL(imageView)

        userName.setText(name)
        userEmail.setText(username.toString())



    }

    override fun onResume() {
        super.onResume()
        // The adapter and layout manager are rebuilt on every resume from the current buttons and
        // controller.
        configList.adapter = ConfigAdaptor(loginController, buttons)
        configList.layoutManager = LinearLayoutManager(context)
    }

    fun setLoginController(loginController: LoginController) {
        this.loginController = loginController
    }

    companion object {
        private val TAG = "AccountDialogFragment"
    }

    /**
     * Same key that onViewCreated checks in the fragment arguments.
     */
    val goToEdit: String ="go_to_edit"

    /**
     * Walks the tree depth-first: ViewGroups are descended and leaf TextViews, including
     * subclasses such as Button, get their current text replaced by translateString's result, so a
     * second pass translates already-translated text.
     */
    fun recursiveLoopChildren(parent: ViewGroup) {
        val childCount = parent.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                if (child is ViewGroup) {
                    recursiveLoopChildren(child)
                } else {
                    if ((child != null) && (child is TextView)) {
                        child.text = (activity as BaseActivity).translateString(child.text.toString())
                    }
                }
            }
        }
    }
}
