/*
 * Shows the profile fields of a form as a list of rows and saves each edit to the profile. Each
 * field's type picks one of three row layouts: free text, single choice, or multiple choice. Text
 * rows keep their current text in a shared map keyed by field label, after a one-second pause and
 * validation. Choice and multi-choice rows send each new value to the fragment through
 * updateUserValue, keyed by field name. A postcode text row asks the hosting HomeActivity for the
 * device location instead of taking typed input, and showMap opens a map dialog whose collected
 * location data reaches the fragment through updateUserLocation when the dialog closes.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.EditProfileFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PostcodeService.LatLonResult
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeData
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeResult
import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText

import java.util.LinkedHashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Row count and row order come from fields.fields. The values map is handed to every holder, so
 * all rows read and write one shared map keyed by field label.
 */
class EditProfileAdaptor(val context: Context, var user: UserProfile?, private val fragment: EditProfileFragment, private val fields: Field, private val values: HashMap<String,Any?>) : RecyclerView.Adapter<EditProfileAdaptor.ViewHolder>() {

    // Gets the number of profile fields in the list
    override fun getItemCount(): Int {
        return fields.fields.size
    }

    // Inflates the cell layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is a layout resource id from getItemViewType, so it can be inflated directly
        // without a separate mapping from type to layout.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ViewHolder(view, user, values, fragment, context)
    }

    /**
     * Returns the layout id as the view type. Any type other than "Text", "MultiChoice" or
     * "Choice" gets empty_list_view, and bind then does nothing for that row.
     */
    override fun getItemViewType(position: Int): Int {
        val type = fields.fields[position].type
        return when (type) {
            "Text" -> R.layout.register_field_layout
            "MultiChoice" -> R.layout.register_multi_layout
            "Choice" -> R.layout.register_choice_layout
            else -> {
                R.layout.empty_list_view
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(fields.fields[position])
    }


    /**
     * A holder is reused for different fields as the list scrolls, so each populate method resets
     * the listeners it installs. It expects context to be a HomeActivity or BaseActivity,
     * depending on the path, because it casts context to those types.
     */
    class ViewHolder(itemView: View, var user: UserProfile?, val values: HashMap<String,Any?>, private val fragment: EditProfileFragment, val context: Context ) : RecyclerView.ViewHolder(itemView) {
        // The text watcher of the field this holder shows now; a recycled holder drops it first.
        private var watcher: TextWatcher? = null

        /**
         * Dispatches on the same type strings as getItemViewType, so the inflated layout always
         * has the views the chosen populate method looks up.
         */
        fun bind(field: ProfileField) {
            when(field.type){
                "Text" -> {
                    populateTextField(field, itemView)
                }
                "MultiChoice" -> {
                    populateMultiSelect(context, field)
                }
                "Choice" -> {
                    populateDropDown(context, field)
                }
                else -> {}
            }
        }

        /**
         * Opens a full-screen map dialog for a postcode field. The marker and locationValues are
         * locals shared by all callbacks below, so only one marker exists at a time, and the last
         * successful lookup wins.
         */
        fun showMap(field: ProfileField, postcodeInputField: TextInputEditText){
            val locationValues: LinkedHashMap<String, Any> = linkedMapOf()
            // The location is read once when the dialog opens. The submit button later reuses this
            // same position and does not read a fresh one.
            val location = (context as HomeActivity).getLocal()
            val postcodeService = PostcodeService()
            var marker: Marker? = null
            val mapDialog = Dialog(context, R.style.AppTheme)
            mapDialog.window!!.attributes.windowAnimations = R.style.PauseDialogAnimation
            mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mapDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mapDialog.setContentView(R.layout.dialogmap)
            val mapTxt = mapDialog.findViewById<TextInputEditText>(R.id.postcode_txt)
            val mapView = mapDialog.findViewById<View>(R.id.mapView) as MapView
            MapsInitializer.initialize(context)

            val toolbar = mapDialog.findViewById<Toolbar>(R.id.toolbar2)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.title = field.label
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            toolbar.setNavigationOnClickListener {
                mapDialog.dismiss()
            }

            // A MapView inside a dialog does not get lifecycle calls from an activity, so onCreate
            // and onResume are driven by hand here before the map is requested.
            mapView?.onCreate(mapDialog.onSaveInstanceState())
            mapView?.onResume()
            val submitBtn = mapDialog.findViewById<View>(R.id.location_btn)
            val searchBtn = mapDialog.findViewById<View>(R.id.search_btn)
            // Everything that touches googleMap, including the search button listener, is set up
            // only once the map is ready. The search button does nothing until then.
            mapView?.getMapAsync { googleMap ->
                if (location != null) {
                    val latitude = location.latitude
                    var longitude = location.longitude
                    val currentLatLng = LatLng(latitude, longitude)
                    // Reverse lookup of the device position. The service takes longitude before
                    // latitude, as passed here.
                    postcodeService.getPostcodeFromLatLong(longitude.toString(), latitude.toString(), object : Callback<LatLonResult> {
                        override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                            if (response.isSuccessful) {
                                // Removes the previous marker before a new one is added, so
                                // repeated lookups never stack markers.
                                if (marker != null) {
                                    marker!!.remove()
                                }
                                // Only the first reverse-lookup result is used; a position with no
                                // postcode leaves the values as they are.
                                val postCodeData: PostcodeData? = response.body()!!.result?.firstOrNull() ?: return
                                locationValues[field.label] = postCodeData!!.postcode
                                locationValues["postCode"] = postCodeData.postcode
                                // Stored as "lat,lon" text from the lookup result. For example, a
                                // result of 51.5 and -0.12 gives "51.5,-0.12".
                                locationValues["geoLocation"] =  postCodeData.latitude.toString() + "," + postCodeData.longitude.toString()
                                locationValues["geoAdmin_district"] = postCodeData.admin_district
                                locationValues["geoCcg"] = postCodeData.ccg
                                // The marker sits on the device position, not on the coordinates
                                // the lookup returned, and is titled with the returned postcode.
                                val markerOptions = MarkerOptions().position(currentLatLng)
                                marker = googleMap.addMarker(markerOptions.title(postCodeData.postcode))
                                mapTxt.setText(postCodeData.postcode)
                                postcodeInputField.setText(postCodeData.postcode)

                            }
                        }
                        // A network failure is ignored. The dialog keeps whatever values it
                        // already has.
                        override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                            call.toString()
                        }
                    })

                    // Centres the map on the device at zoom 15 straight away, without waiting for
                    // the lookup to return.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                    (submitBtn as AppCompatImageButton).setOnClickListener {
                        postcodeService.getPostcodeFromLatLong(location!!.longitude.toString(), location.latitude.toString(), object : Callback<LatLonResult> {
                            override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                                if (response.isSuccessful) {
                                    if (marker != null) {
                                        marker!!.remove()
                                    }
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                                    val postCodeData: PostcodeData? = response.body()!!.result?.firstOrNull() ?: return
                                    locationValues[field.label] = postCodeData!!.postcode
                                    locationValues["postCode"] = postCodeData.postcode
                                    locationValues["geoLocation"] =  postCodeData.latitude.toString() + "," + postCodeData.longitude.toString()
                                    locationValues["geoAdmin_district"] = postCodeData.admin_district
                                    locationValues["geoCcg"] = postCodeData.ccg
                                    val markerOptions = MarkerOptions().position(currentLatLng)
                                    marker = googleMap.addMarker(markerOptions.title(postCodeData.postcode))
                                    mapTxt.setText(postCodeData.postcode)
                                    postcodeInputField.setText(postCodeData.postcode)
                                }
                            }
                            override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                call.toString()
                            }
                        })
                    }
                }

                (searchBtn as AppCompatImageButton).setOnClickListener {  postcodeService.getPostcodeInfo(mapTxt.text.toString(), object : Callback<PostcodeResult> {
                    // Search looks up the postcode typed in the dialog's text box. On success it
                    // moves the marker and camera to that postcode and copies the postcode to the
                    // form field. The dialog's own text stays as typed.
                    override fun onResponse(call: Call<PostcodeResult>, response: Response<PostcodeResult>) {
                        Log.v("POSTCODE", "postcode")
                        if (response.isSuccessful) {
                            // results holds a single match here, and its latitude and longitude
                            // are converted to Double to build the map position.
                            val latitude: Double = response.body()!!.results!!.latitude.toDouble()
                            val longitude: Double = response.body()!!.results!!.longitude.toDouble()
                            print(latitude)
                            print(longitude)

                            Log.v("POSTCODE", latitude.toString())
                            Log.v("POSTCODE", longitude.toString())
                            val searchedLatLng = LatLng(latitude, longitude)
                            if (marker != null)
                                marker!!.remove()
                            locationValues[field.label] = response.body()!!.results!!.postcode
                            locationValues["postCode"] = response.body()!!.results!!.postcode
                            locationValues["geoLocation"] =  response.body()!!.results!!.latitude.toString() + "," + response.body()!!.results!!.longitude.toString()
                            locationValues["geoAdmin_district"] = response.body()!!.results!!.admin_district
                            locationValues["geoCcg"] = response.body()!!.results!!.ccg
                            // Unlike the reverse lookup, the marker goes on the searched
                            // postcode's own coordinates.
                            val markerOptions = MarkerOptions().position(searchedLatLng)
                            marker = googleMap.addMarker(markerOptions.title(response.body()!!.results!!.postcode))
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(searchedLatLng, 15f))
                            postcodeInputField.setText(response.body()!!.results!!.postcode)
                        } else {
                            // Any unsuccessful response, for example an unknown postcode, shows a
                            // plain alert. The marker and values stay as they were.
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Requested postcode not found")
                            builder.setPositiveButton(android.R.string.ok) { _, _ -> }
                            builder.show()
                        }

                    }

                    override fun onFailure(call: Call<PostcodeResult>, t: Throwable) {
                        call.toString()
                    }
                }) }
            }

            // Every way of closing the dialog, including the back arrow, hands the collected
            // values to the fragment. The map is empty if no lookup succeeded.
            mapDialog.setOnDismissListener {
                fragment.updateUserLocation(locationValues)
            }
            mapDialog.show()
        }


        /**
         * Fills a text row. The text is set before the new watcher is attached, so filling in a
         * recycled row does not start a debounce or overwrite values.
         */
        fun populateTextField(field: ProfileField, itemView: View){
            // Detaches the watcher left by the field this holder showed before. Without this,
            // typing in the new field would also write under the old field's label.
            itemView.findViewById<TextInputEditText>(R.id.fieldEditText).removeTextChangedListener(watcher)
            if(itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout) != null){
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).hint = field.label
                // A value already typed in this session is shown first. A value in the saved
                // profile then replaces it, and a stored null shows as an empty box.
                if (values.containsKey(field.label))
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText("${values[field.label]}")

                if(user!!.profile.containsKey(field.name)){
                    if("${user!!.profile[field.name]}" != "null")
                        itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText("${user!!.profile[field.name]}")
                    else
                        itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText("")
                }
            }

            // Whatever the box now shows is recorded, so values holds an entry for every bound
            // text field, even an empty one.
            values[field.label] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()

            // The postcode check ignores case, so a field named "postCode" or "POSTCODE" also
            // takes this path.
            if (field.name.lowercase(Locale.getDefault()) == "postcode") {
                // Gaining focus hands this holder, the field and its edit box to HomeActivity and
                // asks it for the user's location. Focus is then cleared at once, so the box never
                // opens for typing.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        (context as HomeActivity).editViewHolder = this
                        (context as HomeActivity).field = field
                        (context as HomeActivity).itemView = itemView.findViewById(R.id.fieldEditText)
                        (context as HomeActivity).getUserLocation()
                        itemView.findViewById<TextInputEditText>(R.id.fieldEditText).clearFocus()
                    }
                }
            } else {
                // Clears any icon a recycled postcode row may have shown.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // Leaving a non-empty box sends the text straight to the fragment under the field
                // name. This is separate from the debounced write to values under the label.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        if(itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text!!.isNotEmpty()) {
                            val updateVal: HashMap<String, Any> = linkedMapOf()
                            updateVal[field.name] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()
                            fragment.updateUserValue(updateVal)
                        }
                    }
                }
                // Debounces input by one second. Each change cancels the pending timer and starts
                // a new one, so a burst of typing leads to one check, 1000 ms after the last key.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).addTextChangedListener(
                    object : TextWatcher {
                        var timer: Timer = Timer()
                        var DELAY: Long = 1000 // Milliseconds

                        override fun afterTextChanged(s: Editable) {
                            timer.cancel()
                            timer = Timer()

                            // The task runs on the timer's own thread, so all view and map work
                            // inside is posted back to the UI thread.
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    val editable = s.toString()
                                    val trimmedEditable = editable.trim()
                                    val editableLength = trimmedEditable.length

                                    (context as BaseActivity).runOnUiThread {
                                        // Emptiness is judged on trimmed text, so a row of spaces
                                        // counts as empty and removes the value. A non-empty entry
                                        // stores the text untrimmed.
                                        if (editableLength > 0) {
                                            itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(null)
                                            if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).error == null) {
                                                values[field.label] = editable
                                            }
                                        } else {
                                            itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(field.label + " is not valid")
                                            values.remove(field.label)
                                        }
                                        // The validation pattern runs only on non-empty text. A
                                        // failed match marks the field invalid and drops it from
                                        // values, even if the text was stored just above.
                                        if (field.validationExpression != null) {
                                            if (editableLength > 0) {
                                                // Pattern.matches needs the whole trimmed text to
                                                // match, not just a part of it. For example, the
                                                // pattern "[0-9]+" rejects "12a".
                                                if (!Pattern.matches(field.validationExpression!!, trimmedEditable)) {
                                                    itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(field.label + " is not valid")
                                                    values.remove(field.label)
                                                }
                                            }
                                        }
                                    }
                                }
                            }, DELAY)
                        }

                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    }.also { watcher = it })
            }
        }
        /**
         * Fills a single-choice row. The label above the spinner shows the saved value, or the
         * field label when the profile has none.
         */
        fun populateDropDown(context: Context, field: ProfileField){
            if(user!!.profile[field.name] == null)
                itemView.findViewById<TextView>(R.id.choice_item_txt).text = field.label
            else
                itemView.findViewById<TextView>(R.id.choice_item_txt).text = "${user!!.profile[field.name]}"

            // The spinner lists supportedValues in order, so the selected position indexes
            // supportedValues directly.
            val supportedValues: ArrayList<String> = field.supportedValues
            val label = field.label
            val dropdownSelect = itemView.findViewById<Spinner>(R.id.choices_lst)
            // Tags the row view with the field label.
            itemView.tag = field.label
            val spinnerArrayAdapter = ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, supportedValues)
            spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            dropdownSelect.adapter = spinnerArrayAdapter
            // Starts on the user's own value. The spinner reports that selection when it lays the
            // row out; only a choice other than the one shown is saved.
            var shown = maxOf(0, supportedValues.indexOf("${user!!.profile[field.name]}"))
            // For example, with supportedValues ["A","B","C"], a saved value of "B" gives position
            // 1. A saved value not in the list gives -1, which becomes 0.
            dropdownSelect.setSelection(shown)

            dropdownSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    // Skips the selection the spinner reports for the starting position, so
                    // binding a row never writes back the value it just displayed.
                    if (position == shown) return
                    shown = position
                    // An exception while building or sending the update is swallowed, and no
                    // update is sent.
                    try {
                        val updateVal: HashMap<String, Any> = linkedMapOf()
                        updateVal[field.name] = supportedValues[position]
                        fragment.updateUserValue(updateVal)
                    } catch (e: Exception){
                    }
                }
                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    parentView.toString()
                }
            }
        }

        /**
         * Fills a multi-choice row. Tapping the row opens a dialog listing supportedValues, and
         * closing the dialog shows and saves the chosen values.
         */
        fun populateMultiSelect(context: Context, field: ProfileField){
            var alertDialog: AlertDialog? = null
            val selectedItems = ArrayList<Int>()
            // The saved value is read as text and split on commas, with ", " first turned into
            // ",". For example, "Red, Blue" gives ["Red","Blue"]. This list is fixed at bind time.
            val selectedItemsData = user!!.profile[field.name].toString().replace(", ", ",").split(",")
            val selectedInAdaptor = linkedMapOf<String, Int>()
            var selectedText = ""
            var updateVal: HashMap<String, Any> = linkedMapOf()
            val updateStr = arrayListOf<Any?>()
            val supportedValues = field.supportedValues

            // When the profile has no key for this field, the row keeps the text from its layout.
            if(user!!.profile.containsKey(field.name)) {
                if (user!!.profile[field.name] != null && user!!.profile[field.name] != "") {
                    itemView.findViewById<TextView>(R.id.selected_values).text = "${user!!.profile[field.name]}"
                } else {
                    itemView.findViewById<TextView>(R.id.selected_values).text = field.label
                }
            }
            itemView.setOnClickListener {
                val builder = AlertDialog.Builder(context, R.style.AppTheme)
                val inflater = (context as BaseActivity).layoutInflater
                val dialogView = inflater.inflate(R.layout.fragment_multi_select_dialog_layout, null)
                builder.setView(dialogView)
                val layoutManager = LinearLayoutManager(context)

                val toolbar = dialogView.findViewById<Toolbar>(R.id.toolbar2)
                toolbar.setTitleTextColor(Color.BLACK)
                toolbar.title = field.label
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
                // The back arrow reads alertDialog only when tapped, which is after create has
                // assigned it below.
                toolbar.setNavigationOnClickListener {
                    alertDialog!!.dismiss()
                }

                alertDialog = builder.create()

                val size = supportedValues.size

                // Marks as pre-selected each supported value found in the saved list, keyed by
                // value, with its index. The do-while needs the size check because it runs its
                // body at least once.
                if (size > 0) {
                    var i = 0

                    do {
                        if(selectedItemsData.contains(supportedValues[i])){
                            selectedInAdaptor[supportedValues[i]] = i
                        }
                        i += 1
                    } while (i < size)
                }

                val adapter = MultiSelectAdaptor(selectedInAdaptor, supportedValues.toTypedArray())

                val okayBtn = dialogView.findViewById<Button>(R.id.okay_btn)
                val cancelBtn = dialogView.findViewById<Button>(R.id.cancel_btn)
                val itemsList = dialogView.findViewById<RecyclerView>(R.id.values_list)

                // OK replaces the confirmed selection with the indices held by the list adapter,
                // then clears the adapter's map before closing.
                okayBtn.setOnClickListener {
                    selectedItems.clear()
                    updateStr.clear()
                    for (pair in adapter.selectedMap) {
                        selectedItems.add(pair.value)
                    }
                    adapter.selectedMap.clear()
                    alertDialog!!.dismiss()
                }

                // Cancel leaves selectedItems as it was, so the dismiss listener re-shows and
                // re-sends the last confirmed selection, if there is one.
                cancelBtn.setOnClickListener {
                    adapter.selectedMap.clear()
                    alertDialog!!.dismiss()
                }

                itemsList.adapter = adapter
                itemsList.layoutManager = layoutManager
                itemsList.addItemDecoration(
                    DividerItemDecoration(
                        context,
                        layoutManager.orientation
                    )
                )

                // Runs on every close: OK, Cancel or back. It joins the chosen values in
                // selectedItems order with ", ". For example, indices [2,0] over ["A","B","C"]
                // give "C, A".
                alertDialog!!.setOnDismissListener {
                    selectedText = ""
                    if (selectedItems.size > 0) {
                        var i = 0
                        val size = selectedItems.size
                        do {
                            i += 1
                            selectedText += field.supportedValues[selectedItems[i - 1]]
                            if (i != selectedItems.size) {
                                selectedText += ", "
                            }
                        } while (i < size)
                    }
                    // A non-empty selection is shown in black and sent as a list, split back from
                    // the joined text. For example, "C, A" is sent as ["C","A"].
                    if (selectedItems.size > 0) {
                        itemView.findViewById<TextView>(R.id.selected_values).text = "$selectedText"
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(Color.BLACK)
                        updateVal = linkedMapOf()
                        updateVal[field.name] = selectedText.split(", ")
                        fragment.updateUserValue(updateVal)
                    } else {
                        // With nothing chosen, the row shows the field label in grey, and no
                        // update is sent.
                        val color = ContextCompat.getColor(context, R.color.materialGrey500)
                        itemView.findViewById<TextView>(R.id.selected_values).text = field.label
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(color)
                    }
                }
                alertDialog!!.show()
            }
        }
    }
}
