/*
 * One registration profile field, filled from JSON by Gson through the SerializedName keys. Its
 * label, type, mandatory flag, allowed values, validation expression and order describe how the
 * field is entered.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ProfileField:Serializable{
    @SerializedName("IsAdminOnly")
    var isAdminOnly: Boolean = false

    @SerializedName("Label")
    var label: String = ""

    @SerializedName("Name")
    var name: String = ""

    @SerializedName("IsMandatory")
    var isMandatory: Boolean = false

    /**
     * lateinit: reading it before it is set, for example when the JSON lacks "Type", throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("Type")
    lateinit var type: String

    @SerializedName("SupportedValues")
    var supportedValues: ArrayList<String> = ArrayList()

    @SerializedName("ValidationExpression")
    var validationExpression: String = ""

    @SerializedName("SupportedValuesMessage")
    lateinit var supportedValuesMessage: String

    @SerializedName("Order")
    var order = 0

}
