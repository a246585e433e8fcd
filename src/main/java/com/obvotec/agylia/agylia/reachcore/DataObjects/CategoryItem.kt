/*
 * Describes a catalogue category; each lateinit property throws
 * UninitializedPropertyAccessException if it is read before it is set.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import java.util.UUID

class CategoryItem : Serializable, Cloneable {

    @SerializedName(value = "Id")
    lateinit var id: UUID

    @SerializedName(value = "Name")
    lateinit var name: String

    @SerializedName(value = "Description")
    lateinit var description: String

    /**
     * Separate from thumbnailUrl below; only this property is bound to the ThumbnailUrl key.
     */
    @SerializedName(value = "ThumbnailUrl")
    internal lateinit var ThumbnailUrl: String

    var showContentInCatalogue: Boolean? = null

    var totalItems: Int = 0

    var index: Int = 0

    lateinit var thumbnailUrl: String

    lateinit var createdOn: Date
    lateinit var modifiedOn: Date

    /**
     * Shallow copy: the clone shares the same Date objects.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
