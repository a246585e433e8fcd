/*
 * Builds the rows of a registration form from a list of field definitions, picking a text input, a
 * dropdown or a multi-select row by each field's type string. Text rows write what the user types
 * straight into the shared values map and ask the fragment to re-check the form. Dropdown and
 * multi-select rows instead report choices through fragment.updateRegisterFields. Postcode text
 * rows do not take typing: on focus they hand their holder, field and edit text to the hosting
 * HomeActivity and call its getUserLocation. showMap opens a full-screen map dialog whose reverse
 * lookups or typed searches fill the postcode and geo keys in values. The context is cast to
 * HomeActivity for postcode rows and to BaseActivity for multi-select rows, so it must be one of
 * those there.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.location.Location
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
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.regex.Pattern

/**
 * The rows come from fields.fields in order. The same values map reference is handed to every
 * holder, so all rows read and write the one map the caller holds, keyed by field label.
 */
class RegisterFieldsAdaptor(val context: Context, private val fragment: RegisterFragment, private val fields: Field, private val values: HashMap<String, Any>): RecyclerView.Adapter<RegisterFieldsAdaptor.ViewHolder>() {



    /**
     * viewType is the layout resource id chosen in getItemViewType, so it can be inflated directly
     * without a second lookup.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ViewHolder(v, values, fragment, context)
    }

    //Populate views depending on the field types
    override fun getItemViewType(position: Int): Int {
        val currentField = fields.fields[position]
        // Any other type string, for example "Date", gets empty_list_view; bind then matches none
        // of its cases and the row stays blank.
        return when(currentField.type){
            "Text" -> R.layout.register_field_layout
            "Choice" -> R.layout.register_choice_layout
            "MultiChoice" -> R.layout.register_multi_layout
            else -> R.layout.empty_list_view
        }
    }


    /**
     * Runs again whenever a holder is reused for another position, so each populate method must
     * reset anything a previous field left on the views.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(fields.fields[position])
    }



    override fun getItemCount(): Int {
        return fields.fields.size
    }

    /**
     * A holder is reused across fields of the same layout, so state tied to one field (the text
     * watcher, listeners, tags) is replaced on every bind.
     */
    class ViewHolder(itemView: View, val values: HashMap<String, Any>, private val fragment: RegisterFragment, val context: Context): RecyclerView.ViewHolder(itemView) {
        // The text watcher of the field this holder shows now; a recycled holder drops it first.
        private var watcher: TextWatcher? = null

        /**
         * Same type strings as getItemViewType; any other type does nothing, which fits the empty
         * layout it got.
         */
        fun bind(field: ProfileField){
            when(field.type){
                "Choice" -> populateDropDown(context, field)
                "Text" -> populateTextField(field, itemView)
                "MultiChoice" -> populateMultiSelect(context, field)
            }
        }

        /**
         * The old watcher is removed before any setText below; otherwise restoring text would fire
         * the previous field's watcher and write this text under the previous field's label.
         */
        fun populateTextField(field: ProfileField, itemView: View) {
            itemView.findViewById<TextInputEditText>(R.id.fieldEditText).removeTextChangedListener(watcher)
            // Both restores run only when the row has the labelled layout; if
            // fragment.registerValues also holds the label, its value is set last and wins over
            // values.
            if(itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout) != null) {
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).hint = field.label
                if(values.containsKey(field.label)) itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText(values[field.label].toString())
                if(fragment.registerValues.containsKey(field.label)) itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText(fragment.registerValues[field.label].toString())
            }
                // Writes the text now shown back under the label, so every bound text field has an
                // entry in values even before the user types.
                values[field.label] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()
            // Matching is case-insensitive, so a field named "PostCode" or "POSTCODE" also gets
            // the location behaviour.
            when(field.name.toLowerCase()) {
                "postcode" -> {
                    val inputLayout = itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                    // Focus is used as a tap trigger: the activity gets this holder, the field and
                    // the edit text so it can later fill the postcode, and getUserLocation is
                    // called.
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            (context as HomeActivity).registerViewHolder = this
                            (context as HomeActivity).field = field
                            (context as HomeActivity).itemView = itemView.findViewById<TextInputEditText>(R.id.fieldEditText)
                            (context as HomeActivity).getUserLocation()

                            // Dropping focus straight away means the next tap gains focus again
                            // and fires this listener again; typing into the field is never
                            // reached this way.
                            itemView.findViewById<TextInputEditText>(R.id.fieldEditText).clearFocus()
                        }
                    }
                }
                else->{
                    // A recycled postcode row may carry a drawable and the focus listener, so
                    // plain text rows clear both.
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).onFocusChangeListener = null
                }
            }
                // The new watcher is kept in watcher so the next bind of this holder can remove it
                // first.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).addTextChangedListener(object : TextWatcher {

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Every edit stores the whole current text, not the change, and has the
                    // fragment re-check all fields.
                    values[field.label] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()
                    fragment.checkFields()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable) {
                    val text = s.toString().trim()
                    val textLength = text.length
                    // Fields without an expression never set or clear the error here.
                    if(field.validationExpression != null) {
                        // Pattern.matches needs the whole trimmed text to match, not just part of
                        // it; with the expression [a-z]+ the text "abc1" fails and shows the
                        // error.
                        if (textLength > 0 && !Pattern.matches(field.validationExpression as String, text)) {
                            itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).error = "Email address not valid"
                        }else{
                            itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).error = null
                        }

                    }
                }
            }.also { watcher = it })
        }


        /**
         * position comes from the activity and may be null; then the dialog opens with no marker
         * and only the postcode search button works.
         */
        fun showMap(field: ProfileField, postcodeInputField: TextInputEditText){
            val position: Location? = (context as HomeActivity).getLocal()
                var markerlocation: LatLng? = null
                val postcodeService = PostcodeService()
                var markerOptions: MarkerOptions? = null
                var marker: Marker? = null

                // AppTheme gives a full-screen dialog; the window's animation is set and the
                // background dim is cleared before the content is set.
                val dialog = Dialog(context, R.style.AppTheme)
                dialog.window!!.attributes.windowAnimations = R.style.PauseDialogAnimation
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                dialog.setContentView(R.layout.dialogmap)

                val postCodeTxt = dialog.findViewById<TextInputEditText>(R.id.postcode_txt)
                val mapView = dialog.findViewById(R.id.mapView) as MapView
                // The Maps SDK is initialised with this context before the MapView inside the
                // dialog is used.
                MapsInitializer.initialize(context)
                val mToolbar = dialog.findViewById<Toolbar>(R.id.toolbar2)
                mToolbar.setTitleTextColor(Color.BLACK)
                mToolbar.title = field.label
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
                mToolbar.setNavigationOnClickListener{
                    dialog.dismiss()
                }

                // The MapView is driven by hand: onCreate with the dialog's saved state bundle,
                // then onResume so it starts drawing.
                mapView.onCreate(dialog.onSaveInstanceState())
                mapView.onResume()

                val myLocationBtn = dialog.findViewById<AppCompatImageButton>(R.id.location_btn)
                val postcodeSearchBtn = dialog.findViewById<AppCompatImageButton>(R.id.search_btn)

                // Everything that needs the GoogleMap is set up inside this callback, since the
                // map object only exists once it has loaded.
                mapView.getMapAsync { mMap ->

                    // Only look up the user's position when a location is known
                    if(position != null) {
                        // The marker is placed at the device position, not at the coordinates the
                        // postcode lookup returns.
                        markerlocation = LatLng(position.latitude, position.longitude)

                        // Zoom to location
                        postcodeService.getPostcodeFromLatLong("${position?.longitude}",
                            "${position.latitude}", object : Callback<LatLonResult> {
                                // On success the first result's postcode goes under the field
                                // label and the geo details go under fixed keys shared by all
                                // postcode fields, for example geoLocation "51.5,-0.12".
                                override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                                    if (response.isSuccessful) {
                                        // Removing the old marker first keeps at most one marker
                                        // on the map.
                                        if (marker != null) marker?.remove()
                                        val latLonResult = response.body() as LatLonResult
                                        // Only the first lookup result is used; a position with
                                        // no postcode leaves the fields as they are.
                                        var geoData: PostcodeData?= latLonResult.result?.firstOrNull() ?: return
                                        values[field.label] = geoData?.postcode as String
                                        values["geoLocation"] = geoData?.latitude.toString()+","+geoData?.longitude.toString()
                                        values["geoAdmin_district"] = geoData?.admin_district.toString()
                                        values["geoCcg"] = geoData?.ccg.toString()

                                        // The marker is titled with the postcode found, so its
                                        // info window names it.
                                        markerOptions = MarkerOptions().position(markerlocation!!).title(geoData?.postcode)
                                        marker = mMap?.addMarker(markerOptions)
                                        // Both the dialog's search box and the form's field show
                                        // the postcode; if postcodeInputField is a bound text row,
                                        // its watcher also stores the text in values and re-checks
                                        // the form.
                                        postCodeTxt.setText(geoData.postcode)
                                        postcodeInputField.setText(geoData.postcode)
                                    }

                                }

                                // A failed request changes nothing and shows nothing to the user.
                                override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                    call.toString()
                                }

                            })
                        // The camera moves to the device position at zoom 15 straight away,
                        // without waiting for the lookup to return.
                        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(markerlocation!!, 15f))
                        // The location button repeats the same lookup for the position captured
                        // when the dialog opened, and also recentres the camera once the answer
                        // arrives.
                        myLocationBtn.setOnClickListener { _ ->
                            // Zoom to location

                            postcodeService.getPostcodeFromLatLong("${position?.longitude}",
                                "${position?.latitude}", object : Callback<LatLonResult> {
                                    // Same steps as the first lookup, plus the camera move, so a
                                    // user who has panned away is brought back to the device
                                    // position.
                                    override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                                        if (response.isSuccessful) {
                                            if (marker != null) marker?.remove()
                                            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(markerlocation!!, 15f))
                                            val latLonResult = response.body() as LatLonResult
                                            var geoData: PostcodeData?= latLonResult.result?.firstOrNull() ?: return
                                            values[field.label] = geoData?.postcode as String
                                            values["geoLocation"] = geoData?.latitude.toString()+","+geoData?.longitude.toString()
                                            values["geoAdmin_district"] = geoData?.admin_district.toString()
                                            values["geoCcg"] = geoData?.ccg.toString()
                                            markerOptions = MarkerOptions().position(markerlocation!!).title(geoData?.postcode)
                                            marker = mMap?.addMarker(markerOptions)
                                            postCodeTxt.setText(geoData.postcode)
                                            postcodeInputField.setText(geoData.postcode)

                                        }

                                    }

                                    // Failures are ignored here as well; the map and fields keep
                                    // their current state.
                                    override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                        call.toString()
                                    }

                                })
                        }
                    }

                    // Set whether or not a position is known, so a postcode can always be searched
                    // by hand.
                    postcodeSearchBtn.setOnClickListener { _ ->
                        postcodeService.getPostcodeInfo(postCodeTxt.text.toString(), object: Callback<PostcodeResult> {
                            override fun onResponse(
                                call: Call<PostcodeResult>,
                                response: Response<PostcodeResult>
                            ) {
                                // The body is read before the success check; only a successful
                                // response uses it.
                                Log.i("POSTCODE", "Serach API")
                                val postcodeResult = response.body()
                                if(response.isSuccessful){
                                    // The result's latitude and longitude come as strings and are
                                    // parsed to doubles before building the map position.
                                    val searchLocation = LatLng(postcodeResult?.results?.latitude!!.toDoubleOrNull()!!, postcodeResult?.results?.longitude!!.toDoubleOrNull()!!)
                                    if(marker != null) marker?.remove()

                                    // The searched postcode and its geo details replace any
                                    // earlier values under the same four keys.
                                    values[field.label] = postcodeResult?.results?.postcode as String
                                    values["geoLocation"] = postcodeResult?.results?.latitude.toString()+","+postcodeResult?.results?.longitude.toString()
                                    values["geoAdmin_district"] = postcodeResult?.results?.admin_district.toString()
                                    values["geoCcg"] = postcodeResult?.results?.ccg.toString()
                                    markerOptions = MarkerOptions().position(searchLocation).title(postcodeResult?.results?.postcode)
                                    marker = mMap?.addMarker(markerOptions)
                                    // Unlike the location lookups, the marker and camera here use
                                    // the searched postcode's own coordinates.
                                    mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(searchLocation, 15f))
                                    // Only the form's field is updated; the dialog's search box
                                    // keeps what the user typed.
                                    postcodeInputField.setText(postcodeResult.results?.postcode)

                                }else{
                                    // Any unsuccessful response is shown as a not-found alert
                                    // whose OK button only closes it.
                                    val inputAlert = AlertDialog.Builder(context)
                                    inputAlert.setTitle("Requested postcode not found")
                                    inputAlert.setPositiveButton(android.R.string.ok) { dialog, whichButton ->
                                    }
                                    inputAlert.show()
                                }
                            }

                            // A network failure gives no alert, unlike an unsuccessful response.
                            override fun onFailure(call: Call<PostcodeResult>, t: Throwable) {
                                    call.toString()
                            }

                        })
                    }

                }
            // The dialog shows at once; the marker and camera position appear once getMapAsync has
            // delivered the map.
            dialog.show()
        }



        /**
         * The label text shows the value stored for the field label, and the spinner lists the
         * field's supported values.
         */
        fun populateDropDown(context: Context, field: ProfileField) {
            itemView.findViewById<TextView>(R.id.choice_item_txt).text = values[field.label].toString()
            val vals = field.supportedValues
            val key: String = field.label
            val listView: Spinner = itemView.findViewById(R.id.choices_lst)

            // The row is tagged with its field label.
            itemView.tag = field.label
            val dropdownAdapter = ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, field.supportedValues)
            dropdownAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            listView.adapter = dropdownAdapter
            // Starts on the stored choice, so binding the row again sends that choice, not the first.
            listView.setSelection(maxOf(0, vals.indexOf(values[field.label].toString())))

            // The listener is replaced on each bind, so a recycled row never reports under an
            // earlier field's key.
            listView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    // The choice goes to the fragment, not into values. A Spinner usually reports
                    // its initial selection too, so the stored choice (or position 0 when there is
                    // none) is sent when the row is bound.
                    fragment.updateRegisterFields(key, vals[position] as String)
                }

                // Losing the selection does nothing; the last choice sent to the fragment stands.
                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    parentView.toString()
                }


            }

        }

        /**
         * This state lives only as long as this bind: selectedItems holds indices into
         * supportedValues confirmed with OK, and it is kept across openings of the dialog but
         * starts empty after the row is bound again.
         */
        fun populateMultiSelect(context: Context, field: ProfileField) {
            var selectedItems = ArrayList<Int>()
            var dialog: AlertDialog? = null
            var selectedInAdaptor = LinkedHashMap<String, Int>()
            val valuesToAdd = ArrayList<String>()
            var valuesText = ""
            itemView.findViewById<TextView>(R.id.selected_values).text = field.label


            // Each tap builds a fresh dialog, list and adapter, so no dialog view is reused
            // between openings.
            itemView.setOnClickListener {
                val builder = AlertDialog.Builder(context, R.style.AppTheme)
                val inflater = (context as BaseActivity).layoutInflater
                val layout = inflater.inflate(R.layout.fragment_multi_select_dialog_layout, null)
                builder.setView(layout)
                val layoutManager = LinearLayoutManager(context)
                val dialogToolbar = layout.findViewById<Toolbar>(R.id.toolbar2)
                dialogToolbar.setTitleTextColor(Color.BLACK)
                dialogToolbar.title = field.label
                dialogToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
                dialogToolbar.setNavigationOnClickListener {
                    dialog?.dismiss()
                }
                dialog = builder.create()

                // Confirmed indices are turned into value-to-index entries; with supportedValues
                // [A, B, C] and selectedItems [2], the map gets C mapped to 2.
                for(item in selectedItems){
                    val value = field.supportedValues[item]
                    selectedInAdaptor[value] = item
                }
                val supportedValues: Array<String> = field.supportedValues.toTypedArray()
                // The adapter receives the pre-marked map and the values as an array; its
                // selectedMap is what OK reads back.
                val adaptor = MultiSelectAdaptor(selectedInAdaptor, supportedValues)


                val multiSelectList = layout.findViewById<RecyclerView>(R.id.values_list)
                val okayButton = layout.findViewById<Button>(R.id.okay_btn)
                // OK replaces the confirmed indices with the values of adaptor.selectedMap, in
                // that map's iteration order, then clears the map and closes the dialog.
                okayButton.setOnClickListener { _ ->
                    selectedItems.clear()
                    valuesToAdd.clear()
                    for((key, value) in adaptor.selectedMap){
                        selectedItems.add(value)
                    }

                    adaptor.selectedMap.clear()
                    dialog?.dismiss()
                }
                val cancelButton = layout.findViewById<Button>(R.id.cancel_btn)
                // Cancel leaves selectedItems as it was, so the previously confirmed choice is
                // what the dismiss listener reports.
                cancelButton.setOnClickListener { _ ->
                    adaptor.selectedMap.clear()
                    dialog?.dismiss()
                }

                multiSelectList.adapter = adaptor
                multiSelectList.layoutManager = layoutManager
                val decoration = DividerItemDecoration(context, layoutManager.orientation)
                multiSelectList.addItemDecoration(decoration)

                // Runs on every way of closing, whether OK, cancel, the toolbar arrow or back, and
                // rebuilds the row text and the fragment value from selectedItems alone.
                dialog?.setOnDismissListener { _ ->
                    // On dismiss selected values to display
                    valuesText = ""
                    valuesToAdd.clear()
                    if(selectedItems.size > 0) {
                        // With supportedValues [A, B, C] and selectedItems [2, 0], valuesText
                        // becomes "C, A" and the list [C, A] is sent to the fragment.
                        for ((i, item) in selectedItems.withIndex()) {
                            valuesToAdd.add(field.supportedValues[item])
                            valuesText += field.supportedValues[item]
                            // The separator goes after every item except the last, so no trailing
                            // comma remains.
                            if (!(i + 1 == selectedItems.size)) {
                                valuesText += ", "
                            }
                        }
                    }
                    // A non-empty choice is shown in black and the fragment re-checks the form; an
                    // empty choice sends an empty string and puts the grey label back.
                    if (valuesToAdd.size > 0){
                        itemView.findViewById<TextView>(R.id.selected_values).text = valuesText
                        fragment.updateRegisterFields(field.label, valuesToAdd)
                        fragment.checkFields()
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(Color.BLACK)
                    }else{
                        fragment.updateRegisterFields(field.label, "")
                        itemView.findViewById<TextView>(R.id.selected_values).text = field.label
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(ContextCompat.getColor(context, R.color.materialGrey500))
                    }


                }


                // Dismissing always goes through the listener above, so the row and the fragment
                // stay in step with selectedItems.
                dialog?.show()
            }
        }
    }


}
