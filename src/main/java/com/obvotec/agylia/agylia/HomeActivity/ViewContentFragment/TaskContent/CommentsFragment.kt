/*
 * Lists a task's comments and posts new ones to the server. The task comes from the constructor
 * or, after a restore, from JSON kept in the state bundle. onViewCreated builds a CommentAdaptor
 * over the task's comments and scrolls to the end. addComment changes the shown list only after
 * the server has accepted the post.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.Search.CommentAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.AddCommentBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * addComment appends to taskItem.getComments() and refreshes the adapter built from that list.
 */
class CommentsFragment(var taskItem: TaskItem) : Fragment() {

    // The framework makes the page again with no arguments after a rotation or a restore of the
    // app; it then takes back the task it kept when it was saved.
    constructor() : this(TaskItem())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gson rebuilds the TaskItem from the JSON that onSaveInstanceState wrote, replacing the
        // empty one made by the no-argument constructor; on a first creation the bundle is null
        // and the given task stays.
        savedInstanceState?.let { taskItem = Gson().fromJson(it.getString("task"), TaskItem::class.java) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the whole task, comments included, so a rebuilt instance shows the same list, even
        // comments added here.
        outState.putString("task", Gson().toJson(taskItem))
    }

    var commentList: RecyclerView? = null
    var nestedScrollView: NestedScrollView? = null
    var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    var user: Void? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var rootView = inflater.inflate(R.layout.task_comments_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var layoutManager = LinearLayoutManager(context)
        commentList = view.findViewById(R.id.comments_lst)
        commentList!!.setLayoutManager(layoutManager)
        val comments = taskItem.getComments()
        val commentAdaptor =
            CommentAdaptor(comments, context!!, this)
        commentList!!.adapter = commentAdaptor
        commentList!!.scrollToPosition(1000)

        //Scroll down to bottom for the full height
        scrollMyListViewToBottom(commentList!!, commentAdaptor)
    }

    fun addComment(comment: String) {
        // The casts assume the host is both a BaseActivity and a HomeActivity, and any other host
        // throws; userInfo!! below also needs a stored profile.
        val userInfo = (getActivity() as BaseActivity).getUserProfileFromRealm()

        // The task and its id must be non-null, since these !! operators throw before any request
        // goes out.
        val apiBody = AddCommentBody(taskItem.getTask()!!.id!!, userInfo!!.ref, comment)

        //Post the comment through the PAPI interface
        val papiEndpoint = PAPIEndpoint(activity!!.application as AgyliaApplication)
        (getActivity() as HomeActivity).closeKeyboard()
        // Retrofit calls back asynchronously, on the main thread on Android, so the list is
        // changed only after the post completes.
        papiEndpoint.addTaskComment(apiBody, object : Callback<Void?> {
            override fun onResponse(
                call: Call<Void?>,
                response: Response<Void?>
            ) {
                // isSuccessful is true only for 2xx codes, so any other status falls through with
                // nothing logged and no local comment added.
                if (response.isSuccessful) {
                    Log.e(
                        "Task API",
                        "Submitting successful"
                    ) //Publish that the task has been submitted successfully

                    //Add the new comment to the task item
                    val newComment: TaskComment = TaskComment()
                    newComment.comment = comment
                    newComment.commenterId = userInfo.ref
                    // UTC, as the server writes comment times and CommentAdaptor reads them.
                    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault())
                    // The pattern writes a literal Z, so the formatter must use UTC for the text
                    // to be true; with the device zone the time would be off by that zone's
                    // offset.
                    df.timeZone = TimeZone.getTimeZone("UTC")
                    val time = df.format(Date())
                    newComment.timestamp = time //Add to task item
                    taskItem.getComments().add(newComment)


                    //Refresh the list
                    commentList!!.getAdapter()!!.notifyDataSetChanged()

                    commentList!!.smoothScrollBy(0, 1000)
                }
            }

            override fun onFailure(call: Call<Void?>, error: Throwable) {
                // On a network failure only a log line is written, and the comment list is left
                // unchanged.
                Log.e(
                    "Task API",
                    "Error submitting"
                )
            }
        })
    }

    private fun scrollMyListViewToBottom(
        commentLists: RecyclerView,
        adapter: CommentAdaptor
    ) {
        // post waits until the list is laid out; the very large distance just means as far as it
        // goes, because scrolling stops at the end.
        commentLists.post(Runnable {
            commentLists.smoothScrollBy(0, 2000909009)

            // These views belong to the host activity's layout, not this fragment's, so context
            // must be an AppCompatActivity whose layout has both ids; fullScroll then moves the
            // outer scroll view to its bottom.
            collapsingToolbarLayout = (context as AppCompatActivity?)!!.findViewById(R.id.collapsing_toolbar)
            nestedScrollView = (context as AppCompatActivity?)!!.findViewById(R.id.nest_scrollview)
            nestedScrollView!!.fullScroll(NestedScrollView.FOCUS_DOWN)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null && intent.data != null) {
            val selectedFile: Uri? = intent!!.getData() //The uri with the location of the file
            selectedFile!!.getPath()
        }
    }

}
