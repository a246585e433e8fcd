/*
 * Holds one service entry as a Realm-persisted, Gson-mapped object whose fields come from
 * capitalised JSON keys such as "ServiceName", "ServiceAddress" and "ServicePort". Every field is
 * a string, including the port and the create and modify indexes. The init block sets each field
 * to "", so a fresh instance, or JSON missing a key, yields an empty string rather than null.
 * Plain getters and setters expose the fields.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class ApplicationService : RealmObject(), Serializable {

    // internal, not private: Kotlin callers read these fields, and internal accessors get JVM names
    // apart from the getX() functions below.
    @SerializedName("ID")
    private var id: String? = null

    @SerializedName("Node")
    private var node: String? = null

    @SerializedName("Address")
    private var address: String? = null

    @SerializedName("Datacenter")
    private var datacenter: String? = null

    @SerializedName("ServiceKind")
    private var serviceKind: String? = null

    @SerializedName("ServiceID")
    private var serviceID: String? = null

    @SerializedName("ServiceName")
    internal var serviceName: String? = null

    /**
     * Declared non-null and filled by the init block, so the getters for this field and
     * servicePort return String, not String?.
     */
    @SerializedName("ServiceAddress")
    internal var serviceAddress: String

    /**
     * The port stays a string; callers needing a number must parse it, and the default "" does not
     * parse as one.
     */
    @SerializedName("ServicePort")
    internal var servicePort: String

    @SerializedName("ServiceEnableTagOverride")
    private var serviceEnableTagOverride: String? = null

    @SerializedName("CreateIndex")
    private var createIndex: String? = null

    @SerializedName("ModifyIndex")
    private var modifyIndex: String? = null

    /**
     * Runs on every construction, including the no-argument construction Gson uses, before any
     * JSON values are written over these defaults.
     */
    init {
        id = ""
        node = ""
        address = ""
        datacenter = ""
        serviceKind = ""
        serviceID = ""
        serviceName = ""
        serviceAddress = ""
        servicePort = ""
        serviceEnableTagOverride = ""
        createIndex = ""
        modifyIndex = ""
    }

    fun getId(): String? {
        return id
    }

    fun setId(id: String) {
        this.id = id
    }

    fun getNode(): String? {
        return node
    }

    fun setNode(node: String) {
        this.node = node
    }

    fun getAddress(): String? {
        return address
    }

    fun setAddress(address: String) {
        this.address = address
    }

    fun getDatacenter(): String? {
        return datacenter
    }

    fun setDatacenter(datacenter: String) {
        this.datacenter = datacenter
    }

    fun getServiceKind(): String? {
        return serviceKind
    }

    fun setServiceKind(serviceKind: String) {
        this.serviceKind = serviceKind
    }

    fun getServiceID(): String? {
        return serviceID
    }

    fun setServiceID(serviceID: String) {
        this.serviceID = serviceID
    }

    fun getServiceName(): String? {
        return serviceName
    }

    fun setServiceName(serviceName: String) {
        this.serviceName = serviceName
    }

    fun getServiceAddress(): String {
        return serviceAddress
    }

    fun setServiceAddress(serviceAddress: String) {
        this.serviceAddress = serviceAddress
    }

    /**
     * Returns the raw text, for example "8080", or "" when the JSON lacked the key.
     */
    fun getServicePort(): String {
        return servicePort
    }

    fun setServicePort(servicePort: String) {
        this.servicePort = servicePort
    }

    fun getServiceEnableTagOverride(): String? {
        return serviceEnableTagOverride
    }

    fun setServiceEnableTagOverride(serviceEnableTagOverride: String) {
        this.serviceEnableTagOverride = serviceEnableTagOverride
    }

    fun getCreateIndex(): String? {
        return createIndex
    }

    fun setCreateIndex(createIndex: String) {
        this.createIndex = createIndex
    }

    fun getModifyIndex(): String? {
        return modifyIndex
    }

    fun setModifyIndex(modifyIndex: String) {
        this.modifyIndex = modifyIndex
    }


}
