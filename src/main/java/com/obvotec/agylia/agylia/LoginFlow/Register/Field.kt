package com.obvotec.agylia.agylia.LoginFlow.Register

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * When "Fields" is absent from the JSON, fields stays an empty list.
 */
open class Field:Serializable{
    @SerializedName("Fields")
    var fields: ArrayList<ProfileField> = ArrayList()

}
