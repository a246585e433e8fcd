/*
 * Lists an event's sessions in a RecyclerView, one row per Session, showing dates, seats, an
 * optional markdown description and an enrolment status line. Each ViewHolder looks up its row
 * views once. bindSession sets every view's visibility on each bind, because recycled rows keep
 * whatever the previous session left. Tapping a row hands the session id back to the
 * EventItemFragment through tapSession.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.R
import java.text.DateFormat
import java.util.Date
import ru.noties.markwon.Markwon

class EventSessionsAdapter(val fragment: EventItemFragment, val sessions: List<Session>) : RecyclerView.Adapter<EventSessionsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindSession(sessions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_event_session, parent, false)
        return ViewHolder(view, fragment)
    }

    override fun getItemCount(): Int = sessions.size

    class ViewHolder(val view: View, val fragment: EventItemFragment) : RecyclerView.ViewHolder(view) {

        /**
         * The fragment must be attached when the holder is created, since its context is forced
         * non-null; each holder keeps one Markwon instance to render descriptions.
         */
        private val markwon = Markwon.create(fragment.context!!)

        private val resources = view.resources

        private val location = view.findViewById<TextView>(R.id.session_location)
        private val description = view.findViewById<TextView>(R.id.session_description)

        private val startDate = view.findViewById<TextView>(R.id.session_start_date)
        private val startTime = view.findViewById<TextView>(R.id.session_start_time)

        private val endDate = view.findViewById<TextView>(R.id.session_end_date)
        private val endTime = view.findViewById<TextView>(R.id.session_end_time)

        private val seatsLabel = view.findViewById<TextView>(R.id.session_seats_label)
        private val seats = view.findViewById<TextView>(R.id.session_seats)

        private val deadlineLabel = view.findViewById<TextView>(R.id.session_deadline_label)
        private val deadline = view.findViewById<TextView>(R.id.session_deadline)

        private val attendingLabel = view.findViewById<TextView>(R.id.session_attending)

        fun bindSession(session: Session) {

            // Formats use the device locale and time zone; start and end put date and time in
            // separate views, while the deadline uses the combined form.
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            val dateOnlyFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            val timeOnlyFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

            location.text = session.location
            // Overwritten later in this method by the plural text, so this plain number never
            // stays on screen.
            seats.text = session.availableSeats.toString()

            startDate.text = dateOnlyFormat.format(session.startDate)
            startTime.text = timeOnlyFormat.format(session.startDate)

            endDate.text = dateOnlyFormat.format(session.endDate)
            endTime.text = timeOnlyFormat.format(session.endDate)

            val descString = session.description
            // Null and empty descriptions both hide the view, so no blank gap is left in the row.
            if ((descString != null) && (descString.isNotEmpty())) {
                description.visibility = View.VISIBLE
                markwon.setMarkdown(description, descString)
            } else {
                description.visibility = View.GONE
            }

            // Status is tested before enrolment, so an attending or attended session shows that
            // label whatever its enrolment value.
            if (session.status == Session.SESSIONSTATE_ATTENDING) {
                attendingLabel.visibility = View.VISIBLE
                attendingLabel.setText(R.string.attending)
                deadlineLabel.visibility = View.VISIBLE
                deadline.visibility = View.VISIBLE
                deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
                deadline.text = dateFormat.format(session.cancellationDeadline)
            } else if (session.status == Session.SESSIONSTATE_ATTENDED) {
                attendingLabel.visibility = View.VISIBLE
                attendingLabel.setText(R.string.attended)
                deadlineLabel.visibility = View.GONE
                deadline.visibility = View.GONE
            } else if ((session.enrolment == CatalogueItem.ENROLMENT_PENDING_ADMIN) || (session.enrolment == "PendingSecondLevelApproval")) {
                attendingLabel.visibility = View.VISIBLE
                attendingLabel.setText(R.string.awaiting_approval)
                deadlineLabel.visibility = View.VISIBLE
                deadline.visibility = View.VISIBLE
                deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
                deadline.text = dateFormat.format(session.cancellationDeadline)
            } else if (session.enrolment == CatalogueItem.ENROLMENT_PENDING_USER) {
                attendingLabel.visibility = View.VISIBLE
                attendingLabel.setText(R.string.awaiting_your_approval)
                deadlineLabel.visibility = View.VISIBLE
                deadline.visibility = View.VISIBLE
                deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
                deadline.text = dateFormat.format(session.cancellationDeadline)
            } else {               
                attendingLabel.visibility = View.GONE
                deadlineLabel.visibility = View.VISIBLE
                deadline.visibility = View.VISIBLE
                deadlineLabel.setText(R.string.enrolment_deadline)
                deadline.text = dateFormat.format(session.enrolmentDeadline)
            }
            // Compared with the clock at bind time, so a row bound just before a session ends
            // keeps its seat count until it is bound again.
            if (session.endDate!!.before(Date())) {
               //if the session has finished, don't display availableSeats
               seats.visibility = View.GONE
               seatsLabel.visibility = View.GONE
            } else {
               seats.visibility = View.VISIBLE
               seatsLabel.visibility = View.VISIBLE
            }

            // The count picks the plural form and fills its placeholder; in English 1 selects the
            // "one" text and 5 the "other" text.
            seats.text = resources.getQuantityString(R.plurals.numberOfSeats, session.availableSeats, session.availableSeats)

            // A new listener on every bind makes the tap report the session now bound, not the one
            // the row first showed; id must be non-null.
            view.setOnClickListener { _ -> fragment.tapSession(session.id!!) }
        }
    }


}
