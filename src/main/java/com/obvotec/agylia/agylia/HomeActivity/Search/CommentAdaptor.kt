/*
 * Shows a task's comments in a RecyclerView, followed by one extra row for writing a new comment.
 * The item count is the list size plus one. getItemViewType marks the final position as type 3 and
 * every earlier one as type 0, and onCreateViewHolder inflates the matching layout. Binding fills
 * comment rows from the TaskComment list with avatar, name, formatted time and text. The last
 * row's send button hands the typed text to the owning CommentsFragment.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.CommentsFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.UserService.AvatarService
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class CommentAdaptor(private val taskComment: ArrayList<TaskComment>, private val context: Context, val fragment: CommentsFragment) :
        RecyclerView.Adapter<CommentAdaptor.ViewHolder>() {

    /**
     * Type 3 marks the compose row, whose index equals the comment count. With two comments,
     * positions 0 and 1 return 0 and position 2 returns 3.
     */
    override fun getItemViewType(position: Int): Int {
        val application = (context as HomeActivity).application as AgyliaApplication
        val userid = application.userProfileService.userUID
        if (position == taskComment.count()) {
            return 3
        }
        else{
            return 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View?
        var created: Boolean = false
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comment_item_user, parent, false)
            created = true
        } else if (viewType ==  3){
            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.add_comment_layout, parent, false)
        } else {

            view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comment_item, parent, false)
            created = true

        }
        // The ViewHolder looks up the same four view ids in whichever layout was inflated here.
        return ViewHolder(view,created)

    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indices below the comment count bind a comment; the one remaining index is the compose
        // row.
        if (position <= taskComment.count() - 1) {
            val comment = holder.comment
            val name = holder.name
            val date = holder.date
            var img = holder.image
            val avatarService = AvatarService()
            // The avatar address is built from the commenter's mail and the image view's current
            // height, then Picasso loads it scaled to 64 by 64 pixels.
            val url : String = avatarService.getProfileImageURL(taskComment[position].mail,img.height)

            Picasso.get().load(url).resize(64,64).into(img)
            val commenterName = taskComment[position]
            var timestamp = getDateTime( taskComment[position].timestamp)

            name.setText(commenterName.commenterName)
            date.setText(timestamp)
            comment.setText((taskComment[position].comment))


        }
        else {

                // The listener is set again on each bind of the compose row. It reads the text
                // field, passes the string to CommentsFragment.addComment, then empties the field.
                holder.contentView.findViewById<TextView>(R.id.send_btn).setOnClickListener {

                    val commentsContent =
                            holder.contentView.findViewById<TextView>(R.id.edittxt).getEditableText().toString()
                    fragment.addComment(commentsContent)
                    holder.contentView.findViewById<TextView>(R.id.edittxt).getEditableText().clear()

                }


        }
    }

    /**
     * Parses a UTC timestamp written as date, T, time and a trailing Z. It renders it in the
     * default time zone as day, abbreviated month and year, followed by "at" and hours:minutes. An
     * empty string gives an empty result.
     */
    private fun  getDateTime (timestamp:String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val timeZone = TimeZone.getTimeZone("UTC")
        val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        utcFormat.timeZone = timeZone
        utcFormat.format(Date())
        if (timestamp.length > 0) {
            utcFormat.parse(timestamp)
            val date  = utcFormat.parse(timestamp) as Date
            val time = SimpleDateFormat("HH:mm").format(date)

            return (android.text.format.DateFormat.format("dd-MMM-yyyy", date)).toString() + " at "+time
        }
        return ""
    }

    override fun getItemCount(): Int {
        // One more than the comment count, so the compose row always follows the comments, even
        // when there are none.
        return taskComment.count() + 1
    }

    class ViewHolder(val contentView: View, needs:Boolean) : RecyclerView.ViewHolder(contentView) {
        val comment: TextView = contentView.findViewById(R.id.comment_txt)
        val name: TextView = contentView.findViewById(R.id.name_txt)
        val date: TextView = contentView.findViewById(R.id.date_txt)
        val image: CircleImageView = contentView.findViewById(R.id.user_img)
    }
}
