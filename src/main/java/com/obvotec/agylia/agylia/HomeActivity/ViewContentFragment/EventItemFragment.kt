/*
 * Shows one catalogue event: its id comes from the fragment arguments, the item is read from the
 * Realm database, and bindItem fills the title, header image, markdown description, session list
 * and register-interest button. Like and bookmark toggles are stored as timestamped records
 * through the preferences controller. Interest registration and session enrolment are network
 * calls that set pendingRequest and rebind, so the button is disabled while they run. On success
 * they ask the catalogue service to sync and refetch, and do not rebind themselves. Attachments
 * are fetched once, when the view is created, and feed a bottom sheet.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.squareup.picasso.Picasso
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.noties.markwon.Markwon

/**
 * Implements the enrol dialog listener so the dialog opened in tapSession can report the chosen
 * action back through onPerformEnrolAction.
 */
class EventItemFragment : Fragment(), EnrolActionDialogFragment.EnrolActionDialogListener {
	private lateinit var titleTextView: TextView
	private lateinit var headingImageView: ImageView
	private lateinit var descriptionTextView: TextView
	private lateinit var registerInterestButton: Button
	private lateinit var itemsRecyclerView: RecyclerView
	/**
	 * Replaced by the change listener with the first query result, so it can become null after the
	 * view is set up.
	 */
	private var item: CatalogueItem?=null
	/**
	 * True while a register or enrol request is in flight; bindItem reads it to keep the button
	 * disabled.
	 */
	private var pendingRequest = false
	/**
	 * Kept as a field so its change listener can be removed in onDestroyView.
	 */
	private lateinit var itemQuery: RealmResults<CatalogueItem>
	private lateinit var sessionsAdapter: EventSessionsAdapter
	private lateinit var preferencesController: PreferencesController

	private lateinit var downloadBtn: View
	/**
	 * Mirrors the icon currently shown and decides which state the next tap stores.
	 */
	var isLiked = false
	var likeBtn: ImageView? = null
	var isBookMarked = false
	var bookmarkBtn: ImageView? = null
	var attachmentBottomSheet: AttachmentBottomSheet? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val rootView = inflater.inflate(R.layout.fragment_event_item, container, false)
		return rootView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Assumes the host is a HomeActivity whose preferencesController is already set; otherwise
		// the cast or !! throws.
		preferencesController = (activity as HomeActivity).preferencesController!!

		attachmentBottomSheet = AttachmentBottomSheet()
		titleTextView = view.findViewById(R.id.title_txt)
		headingImageView = view.findViewById(R.id.expandedImage)
		descriptionTextView = view.findViewById(R.id.description_txt)
		registerInterestButton = view.findViewById(R.id.button_event_register_interest)
		itemsRecyclerView = view.findViewById(R.id.sessions_list)

		downloadBtn = view.findViewById(R.id.download_btn)
		// Hidden here, and nothing in this class shows it again.
		downloadBtn.visibility = View.INVISIBLE
		likeBtn = view.findViewById(R.id.like_btn)
		// Posting defers the block until after onViewCreated returns, by which time item has been
		// assigned further down; reading item!! synchronously here would hit null.
		likeBtn!!.post {
			val favourites: ArrayList<PreferencesController.PreferencesValue> = preferencesController.getFromLocalPrefs("likes")!!
			val favouritesCount = favourites.size
			if (favouritesCount > 0) {
				// The loop does not stop at the first match, so the last record for this item
				// wins: records [liked, then deleted] leave isLiked false.
				for (i in 0 until favouritesCount) {
					if (favourites[i].item == item!!.id) {
						isLiked = !favourites[i].isDeleted
						if (isLiked) likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
						else likeBtn!!.setImageResource(R.drawable.favorite_border_24)
					}
				}
			}
		}
		bookmarkBtn = view.findViewById(R.id.bookmark_btn)
		bookmarkBtn!!.post {
			val bookmarks: ArrayList<PreferencesController.PreferencesValue> = preferencesController.getFromLocalPrefs("bookmarks")!!
			val bookmarksCount = bookmarks.size
			if (bookmarksCount > 0) {
				for (i in 0 until bookmarksCount) {
					if (bookmarks[i].item == item!!.id) {
						isBookMarked = !bookmarks[i].isDeleted
						if (isBookMarked) bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
						else bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)
					}
				}
			}
		}
		// Each tap flips the state and adds a new record rather than editing the old one; the
		// deleted flag is the inverse of the new state.
		likeBtn!!.setOnClickListener {
			val tz = TimeZone.getTimeZone("UTC")
			// UTC timestamp to the second with a literal Z suffix, matching the format used for
			// bookmarks.
			val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
			df.setTimeZone(tz)
			val time = df.format(Date())
			if (isLiked) {
				likeBtn!!.setImageResource(R.drawable.favorite_border_24)
				isLiked = false
			} else {
				likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
				isLiked = true
			}
			// The stored value is flagged deleted when the item is no longer liked
			preferencesController.addSinglePref("likes", PreferencesController.PreferencesValue(item!!.id, time, !isLiked))
		}
		// Same toggle-and-record scheme as likes, stored under the bookmarks key.
		bookmarkBtn!!.setOnClickListener {
			val tz = TimeZone.getTimeZone("UTC")
			val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
			df.setTimeZone(tz)
			val time = df.format(Date())
			if (isBookMarked) {
				bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)
				isBookMarked = false
			} else {
				bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
				isBookMarked = true
			}
			preferencesController.addSinglePref("bookmarks", PreferencesController.PreferencesValue(item!!.id, time, !isBookMarked))
		}

		itemsRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
		itemsRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

		val toolbar: Toolbar = view.findViewById(R.id.toolbar)
		toolbar.setNavigationOnClickListener {
			activity!!.onBackPressed()
		}

		val realmDB = (activity as BaseActivity).realmDB
		// The item id must be present in the arguments under CATALOGUE_ITEM_KEY; without it the !!
		// or the cast throws.
		val itemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
		itemQuery = realmDB!!.getCatalogueItemQuery(itemId)
		// get(0) throws if no item has this id. Nothing in onViewCreated calls bindItem directly;
		// the screen is filled when the listener or a request path calls it.
		item = realmDB.getCatalogueItemQuery(itemId).get(0)

		// On every change, item becomes the first result or null, and bindItem returns early on
		// null.
		itemQuery.addChangeListener({ results, changes ->
			item = results.firstOrNull()
			bindItem()
		})

		lookForAttachment()
	}

	override fun onDestroyView () {
		super.onDestroyView()

		// Stops rebinding once the views this fragment writes to are gone.
		itemQuery.removeAllChangeListeners()
	}

	private fun bindItem() {
		// A request's failure may come after the page was left, with no view to bind.
		if (item == null || view == null) {
			return;
		}

		titleTextView.text = item?.name
		Picasso.get().load(item?.thumbnailUrl).fit().centerCrop().into(headingImageView)
		val markwon = Markwon.create(context!!)
		if(item?.description != null) {
			markwon.setMarkdown(descriptionTextView, item?.description!!)
		}
		// Keeps sessions that have not yet ended, plus past ones the user attended or is
		// attending, newest start first: a session that ended yesterday stays only if its status
		// is attended or attending.
		val sessions = item?.sessions
			?.where()
			?.greaterThanOrEqualTo("endDate", Date())
			?.or()
			?.equalTo("status", Session.SESSIONSTATE_ATTENDED)
			?.or()
			?.equalTo("status", Session.SESSIONSTATE_ATTENDING)
			?.sort("startDate", Sort.DESCENDING)
			?.findAll()
			?.toList()
		// A new adapter is built on every bind; the fragment is passed so rows can call back into
		// it.
		sessionsAdapter = EventSessionsAdapter(this, sessions ?: ArrayList<Session>())
		itemsRecyclerView.adapter = sessionsAdapter

		// A request awaiting admin approval shows a grey, disabled button with no click handler.
		if (item?.enrolmentStatus ==CatalogueItem.ENROLMENT_PENDING_ADMIN) {
			registerInterestButton.isEnabled = false
			registerInterestButton.setText(R.string.interest_registered)
			registerInterestButton.setBackgroundColor((activity as HomeActivity).getResources().getColor(R.color.materialGrey300))
			registerInterestButton.setTextColor(Color.BLACK)
			registerInterestButton.setOnClickListener(null)
		} else {
			// Otherwise the button is enabled only for a signed-in user.
			registerInterestButton.isEnabled = (activity?.application as AgyliaApplication).userProfileService.isSignedIn()
			registerInterestButton.setText(R.string.register_interest)
			registerInterestButton.setOnClickListener(View.OnClickListener { registerInterest() })
		}

		// A pending request overrides both branches: signed in with pendingRequest true gives a
		// disabled button. The button is then translated by the activity.
		registerInterestButton.isEnabled = registerInterestButton.isEnabled && !pendingRequest
		(activity as BaseActivity).translateView(registerInterestButton)
	}

	/**
	 * The flag is set and the view rebound before sending, so the button is disabled for the whole
	 * request.
	 */
	private fun registerInterest() {
		pendingRequest = true
		bindItem()

		val application = (activity as BaseActivity).agyliaApplication
		val endpoint = PAPIEndpoint(application)
		val userIdentifier = application.userProfileService.userUID
		val itemId = item!!.id
		// Failure clears the flag and rebinds to re-enable the button. Success clears the flag
		// without rebinding, so the button stays disabled until bindItem runs again.
		endpoint.RegisterInterest(userIdentifier, itemId, object: Callback<Void?> {
			override fun onFailure(call: Call<Void?>, t: Throwable?) {
				pendingRequest = false
				bindItem()
			}

			override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
				pendingRequest = false
				// Statements are synced before the catalogue is refetched.
				application.catalogueService.syncStatements(null)
				application.catalogueService.fetchCatalogue(null)
			}
		})
	}

	/**
	 * Opens the enrol or cancel dialog only if the user is signed in, self-enrolment is allowed,
	 * the session is neither attended nor not-attended, seats are not zero, and neither the start
	 * date nor the enrolment deadline has passed. The !! on those dates throws if either is null.
	 */
	fun tapSession(sessionId: String) {
		val session = item?.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return

		if ((activity?.application as AgyliaApplication).userProfileService.isSignedIn() && item?.enrolmentMode != CatalogueItem.ENROLMENT_MODE_NO_SELF_ENROLMENT &&
			session.status != Session.SESSIONSTATE_ATTENDED && session.status != Session.SESSIONSTATE_NOT_ATTENDED && session.availableSeats != 0 &&
			!session.startDate!!.before(Date()) && !session.enrolmentDeadline!!.before(Date())) {
			// An attending session whose cancellation deadline has passed can no longer be
			// cancelled, so no dialog is shown.
			if (session.status == Session.SESSIONSTATE_ATTENDING && session.cancellationDeadline!!.before(Date())) {
				return
			}

			// Not enrolled maps to an enrol action; any other enrolment value maps to a cancel
			// action.
			val actionKey = if (session.enrolment == CatalogueItem.ENROLMENT_NOT_ENROLLED) CatalogueItem.ENROLMENT_ENROLLED else CatalogueItem.ENROLMENT_NOT_ENROLLED

			val dialog = EnrolActionDialogFragment()
			val args = Bundle()
			args.putString("sessionId", sessionId)
			args.putString("actionKey", actionKey)
			if (actionKey == CatalogueItem.ENROLMENT_ENROLLED) {
				args.putString("message", context?.getString(R.string.enrol_message))
				args.putString("positiveAction", context?.getString(R.string.enrol))
			} else {
				args.putString("message", context?.getString(R.string.cancel_enrolment_message))
				args.putString("positiveAction", context?.getString(R.string.cancel_enrolment))
			}
			dialog.arguments = args
			// Makes this fragment the dialog's target so the chosen action comes back to
			// onPerformEnrolAction.
			dialog.setTargetFragment(this, 0)
			dialog.show(fragmentManager!!, "EnrolActionDialogFragment")
		}
	}

	/**
	 * Returns without sending anything if the session is no longer among the item's sessions.
	 */
	override fun onPerformEnrolAction(sessionId: String, action: String) {
		val session = item?.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return

		pendingRequest = true
		bindItem()

		val application = (activity as BaseActivity).agyliaApplication
		val endpoint = PAPIEndpoint(application)
		val userIdentifier = application.userProfileService.userUID
		endpoint.UpdateUserSessionEnrolment(userIdentifier, sessionId, action, object: Callback<Void?> {
			override fun onFailure(call: Call<Void?>, t: Throwable?) {
				pendingRequest = false
				bindItem()
			}

			override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
				pendingRequest = false
				application.catalogueService.syncStatements(null)
				application.catalogueService.fetchCatalogue(null)
			}
		})
	}

	companion object {
		private const val CATALOGUE_ITEM_KEY = "catalogueItemId"
	}

	/**
	 * Called once from onViewCreated after item is set; it uses item!! at that point.
	 */
	fun lookForAttachment(){
		val application = (activity as HomeActivity).agyliaApplication
		val endpoint = PAPIEndpoint(application)

		endpoint.GetAttachments(item!!.id, object: Callback<List<Any>> {
				override fun onFailure(call: Call<List<Any>>, t: Throwable) {
					// A failed call hides the attachment button.
					view?.findViewById<TextView>(R.id.attachment_btn)?.visibility = View.INVISIBLE
				}

				override fun onResponse(call: Call<List<Any>>, response: Response<List<Any>>) {
					if(response.isSuccessful){
						// An empty list leaves the button at whatever visibility the layout gives
						// it.
						if(response.body()!!.isNotEmpty()) {
							view?.findViewById<TextView>(R.id.attachment_btn)?.visibility = View.VISIBLE

							// The label counts the list, for example 3 gives "3 attachments" and 1
							// gives "1 attachment".
							if(response.body()!!.size > 1) view?.findViewById<TextView>(R.id.attachment_btn)?.text = "${response.body()!!.size} attachments"
							else view?.findViewById<TextView>(R.id.attachment_btn)?.text = "${response.body()!!.size} attachment"

							// The sheet is filled before the click handler is set, so the first
							// tap already shows the list.
							attachmentBottomSheet!!.populateAdaptor(response.body()!! as List<Attachment>, item!!.id)
							view?.findViewById<TextView>(R.id.attachment_btn)?.setOnClickListener {
								attachmentBottomSheet!!.show((activity as BaseActivity).supportFragmentManager, "ModalBottomSheet")
							}
						}
					} else {
						view?.findViewById<TextView>(R.id.attachment_btn)?.visibility = View.INVISIBLE
					}
				}
			})
	}
}
