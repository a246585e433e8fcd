/*
 * Reads and writes learning-record data over HTTP through a Retrofit client built once from an
 * LrsConfig's endpoint. GetStates and SetStates fetch or store agent state, SendStatements posts a
 * batch, and sendExperienced hand-builds one "experienced" statement and PUTs it under a fresh id.
 * Every call creates the API proxy, attaches the Authorization token and enqueues asynchronously,
 * so results reach the caller only through its Callback.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.LrsConfig
import com.obvotec.agylia.agylia.R
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ExperienceService {

    private val retrofit: Retrofit
    private val lrsConfig: LrsConfig

    /**
     * lrsConfig.endPoint must be non-null, or the !! throws here; Stetho's network interceptor
     * sees every request this client sends.
     */
    constructor(lrsConfig: LrsConfig) {
        this.lrsConfig = lrsConfig

        val client = OkHttpClient.Builder()
                .addNetworkInterceptor(StethoInterceptor())
                .build()
        retrofit = Retrofit.Builder()
                .baseUrl(lrsConfig.endPoint!!)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
    }

    /**
     * The stored token goes in the Authorization header and the agent in the agent query; the
     * returned JSON object is handed to callback.
     */
    fun GetStates(callback: Callback<JsonObject>) {
        val service = retrofit.create(ExperienceServiceAPI::class.java)
        service.getAgentStates(lrsConfig.authToken, lrsConfig.agent).enqueue(callback)
    }

    fun SetStates(states: JsonObject, callback: Callback<Void>) {
        val service = retrofit.create(ExperienceServiceAPI::class.java)
        service.sendAgentStates(lrsConfig.authToken, lrsConfig.agent, states).enqueue(callback)
    }

    fun SendStatements(statements: List<JsonObject>, callback: Callback<Void>) {
        val service = retrofit.create(ExperienceServiceAPI::class.java)
        // Copies statements in order into one JsonArray so the batch goes in a single request; an
        // empty list posts [].
        val array = JsonArray()
        for (s in statements)
            array.add(s)

        service.sendStatementsCall(lrsConfig.authToken, array).enqueue(callback)
    }

    fun sendExperienced(activity: BaseActivity, item: CatalogueItem, callback: Callback<Void>) {
        val application = activity.agyliaApplication
        val signInResponse = application.signInResponse
        // Token and agent here come from the sign-in response's config, while the base URL is
        // still the constructor's.
        val lrsConfig = signInResponse.lrsConfig

        val statementId = UUID.randomUUID().toString()

        val service = retrofit.create(ExperienceServiceAPI::class.java)

        val tz = TimeZone.getTimeZone("UTC")
        // Formats to the minute with a literal Z, so 14:05:30 UTC becomes ...T14:05Z; the UTC zone
        // set next makes that Z hold.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
        df.timeZone = tz
        val timeStamp = df.format(Date())

        // The agent is already a JSON object and is inserted as-is
        val actor = lrsConfig.agent

        val platform = "app-android-" + activity.resources.getString(R.string.consul_name).toLowerCase()

        // Built by concatenation, so each inserted value lands in the JSON exactly as given;
        // statementId appears in both the body and the query.
        val body = "{\n" +
                "  \"id\": \"" + statementId + "\",\n" +
                "  \"timestamp\": \"" + timeStamp + "\",\n" +
                "  \"actor\": " + actor + ",\n" +
                "  \"verb\": {\n" +
                "    \"id\": \"http://adlnet.gov/expapi/verbs/experienced\",\n" +
                "    \"display\": {\n" +
                "      \"en\": \"Experienced\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"context\": {\n" +
                "    \"platform\": \"" + platform + "\" \n" +
                "  },\n" +
                "  \"object\": {\n" +
                "    \"id\": \"" + item.activityId + "\",\n" +
                "    \"objectType\": \"Activity\"\n" +
                "  }\n" +
                "}"

        // Sent as a raw text/plain body so the hand-built JSON bypasses the Gson converter.
        val requestBody = RequestBody.create(MediaType.parse("text/plain"), body)
        service.sendStatementCall(lrsConfig.authToken, requestBody, statementId).enqueue(callback)
    }
}
