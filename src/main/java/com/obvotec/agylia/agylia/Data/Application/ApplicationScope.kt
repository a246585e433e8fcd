/*
 * Stores one environment's connection settings as a Realm-persisted, Gson-mapped object: host, API
 * key, guest login, SSO connection and tenant, analytics, registration, e-commerce flag, Vimeo
 * token and outro time. The init block gives every string field a non-null default, so keys absent
 * from the JSON keep those defaults. The tenant string can hold two values joined by '!':
 * getssoTenant returns the part before it and getSsoClient the part after it. credentials joins
 * host and API key.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class ApplicationScope : RealmObject(), Serializable {

    // internal, not private: Kotlin callers read these fields, and internal accessors get JVM names
    // apart from the getX() functions below.
    @SerializedName("env")
    internal var env: String? = null

    @SerializedName("name")
    internal var name: String? = null

    @SerializedName("host")
    internal var host: String

    @SerializedName("guest-userid")
    private var username: String? = null

    @SerializedName("guest-password")
    private var password: String? = null

    @SerializedName("api-key")
    internal var apiKey: String? = null

    @SerializedName("sso-connection")
    internal var ssoConnection: String? = null

    private var ssoClient: String? = null

    @SerializedName("sso-tenant")
    private var ssoTenant: String

    @SerializedName("analytics")
    private var analytics: String? = null

    @SerializedName("registration")
    internal var registration: String? = null

    @SerializedName("ecommerce-enabled")
    internal var ecommerce: Boolean = false

    @SerializedName("vimeo-token")
    internal var vimeoToken: String? = null

    @SerializedName("outro")
    internal var outroTime: String? = null

    init {
        env = ""
        name = ""
        host = ""
        username = ""
        password = ""
        apiKey = ""
        ssoConnection = ""
        ssoClient = ""
        // This default holds no '!', so getSsoClient returns its fixed string and getssoTenant the
        // whole value until another tenant is set.
        ssoTenant = "YOUR_SSO_TENANT"
        analytics = ""
        registration = ""
        vimeoToken = ""
        // Kept as a string, with "0" remaining when the JSON has no "outro" key.
        outroTime = "0"
    }

    fun getEnv(): String? {
        return env
    }

    fun setEnv(env: String) {
        this.env = env
    }

    fun getName(): String? {
        return name
    }

    fun setName(name: String) {
        this.name = name
    }

    fun getHost(): String? {
        return host
    }

    fun setHost(host: String) {
        this.host = host
    }

    fun getUsername(): String? {
        return username
    }

    fun setUsername(username: String) {
        this.username = username
    }

    fun getPassword(): String? {
        return password
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun getApiKey(): String? {
        return apiKey
    }

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    fun getSsoConnection(): String? {
        return ssoConnection
    }

    fun setSsoConnection(ssoConnection: String) {
        this.ssoConnection = ssoConnection
    }

    fun setSsoClient(ssoClient: String){
        this.ssoClient = ssoClient
    }

    // The tenant may carry the client id after a '!' separator
    fun getSsoClient(): String {
        // Splits on every '!' and takes index 1, so "t!c" gives "c" and "t!c!x" also gives "c"; a
        // tenant ending in '!', such as "t!", gives an empty string.
        if(ssoTenant.contains("!")) {
            return ssoTenant.split("!")[1]
        } else {
            return "YOUR_SSO_CLIENT_ID"
        }
    }

    fun getSsoTenant(): String? {
        return ssoTenant
    }

    fun setSsoTenant(ssoTenant: String) {
        this.ssoTenant = ssoTenant
    }

    fun getAnalytics(): String? {
        return analytics
    }

    fun setAnalytics(analytics: String) {
        this.analytics = analytics
    }

    fun getRegistration(): String? {
        return registration
    }

    fun setRegistration(registration: String) {
        this.registration = registration
    }

    fun getEcommerce(): Boolean {
        return ecommerce
    }

    fun setEcommerce(ecomerce: Boolean) {
        this.ecommerce = ecomerce
    }

    fun getVimeoToken(): String? {
        return vimeoToken
    }

    fun setVimeoToken(vimeoToken: String) {
        this.vimeoToken = vimeoToken
    }

    fun getOutroTime(): String? {
        return outroTime
    }

    fun setOutroTime(outroTime: String) {
        this.outroTime = outroTime
    }

    /**
     * Returns the text before the first '!', or the whole tenant when there is none; for example,
     * "t!c" gives "t".
     */
    fun getssoTenant(): String {
        return ssoTenant.split("!")[0]
    }

    /**
     * Built on each read as host, a colon, then the API key: host "h" and key "k" give "h:k", and
     * a null key appears as the text "null".
     */
    val credentials: String get() {
        return "${host}:${apiKey}"
    }

}
