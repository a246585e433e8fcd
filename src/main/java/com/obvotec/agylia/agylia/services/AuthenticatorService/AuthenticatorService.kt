/*
 * Sends credential-validation and sign-in requests to the service discovered under "papi". Each
 * method waits for getService to resolve the host. It then serializes its body with Gson into a
 * text/plain request, adds a Basic Authorization header, and enqueues the Retrofit call, so the
 * callback fires asynchronously. If discovery fails, the closure never runs and the callback is
 * never invoked.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.services.DiscoverableService
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson

import retrofit2.Callback

import okhttp3.MediaType
import okhttp3.RequestBody

class AuthenticatorService(application: AgyliaApplication)
    : DiscoverableService<AuthenticatorServiceAPI>(application, AuthenticatorServiceAPI::class.java) {

    override fun getServiceName(): String {
        return "papi"
    }

    fun AuthUser(authCallBody: AuthCallBody, callback: Callback<AuthResponse>) {

        getService{ api ->
            val authBodyRequest = Gson().toJson(authCallBody)

            val body = RequestBody.create(MediaType.parse("text/plain"), authBodyRequest)

            val call = api.authUserCall(buildAuthToken(), body)

            call.enqueue(callback)
        }
    }

    fun SignInUser(username: String, callback: Callback<SignInResponse>) {
        getService{ api ->
            val platform = "android/${application.applicationScope!!.name}"

            // Platform is "android/" followed by the application scope's name.
            val signBodyRequest = Gson().toJson(SignInCallBody(username, platform))

            val body = RequestBody.create(MediaType.parse("text/plain"), signBodyRequest)

            val call = api.SignInCall(buildAuthToken(), body)

            call.enqueue(callback)
        }
    }

    /**
     * Base64-encodes the UTF-8 bytes of the scope's credentials string as is, and throws if
     * applicationScope is null.
     */
    internal fun buildAuthToken(): String{
        return "Basic " + Base64.encodeBase64String((application.applicationScope!!.credentials).toByteArray())
    }
}
