/*
 * Holds the app theme as a Realm-persisted, Gson-mapped object: a primary colour string and three
 * font names. primaryColorInt turns the colour string into an Int through ColorParsing.ParseRGBA,
 * so callers check hasPrimaryColor first.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.obvotec.agylia.agylia.Util.ColorParsing
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class ApplicationTheme : RealmObject, Serializable {

    @SerializedName("primary-colour")
    var primaryColor: String? = null

    @SerializedName("font-normal")
    private var fontNormal: String? = null

    @SerializedName("font-bold")
    private var fontBold: String? = null

    @SerializedName("font-italic")
    private var fontItalic: String? = null

    /**
     * The no-argument constructor Realm requires; fonts start as "" while primaryColor stays null.
     */
    constructor() {
        fontNormal = ""
        fontBold = ""
        fontItalic = ""
    }

    constructor(primaryColor: String, fontNormal: String, fontBold: String, fontItalic: String) {
        this.fontNormal = ""
        this.fontBold = ""
        this.fontItalic = ""
        this.primaryColor = primaryColor
        this.fontNormal = fontNormal
        this.fontBold = fontBold
        this.fontItalic = fontItalic
    }

    fun getFontNormal(): String? {
        return fontNormal
    }

    fun setFontNormal(fontNormal: String) {
        this.fontNormal = fontNormal
    }

    fun getFontBold(): String? {
        return fontBold
    }

    fun setFontBold(fontBold: String) {
        this.fontBold = fontBold
    }

    fun getFontItalic(): String? {
        return fontItalic
    }

    fun setFontItalic(fontItalic: String) {
        this.fontItalic = fontItalic
    }

    fun hasPrimaryColor(): Boolean {
        return primaryColor != null
    }

    /**
     * Computed on each read; the !! throws when primaryColor is null, so check hasPrimaryColor
     * before reading.
     */
    val primaryColorInt: Int get() {
        return ColorParsing.ParseRGBA(primaryColor!!)
    }

    /**
     * Sets the same field as the primaryColor property's own setter.
     */
    fun setPrimaryColorr(primaryColor: String) {
        this.primaryColor = primaryColor
    }
}
