/*
 * Declares the Retrofit endpoints for agent state and statements; each takes the Authorization
 * header value, and the leading slash makes paths resolve from the host root of the base URL.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ExperienceServiceAPI {

    @GET("/agent/states")
    fun getAgentStates(@Header("Authorization") basicAuth: String?, @Query("agent") actor: String?): Call<JsonObject>

    @POST("/agent/states")
    fun sendAgentStates(@Header("Authorization") basicAuth: String?, @Query("agent") actor: String?, @Body states: JsonObject): Call<Void>

    @POST("/statements")
    fun sendStatementsCall(@Header("Authorization") basicAuth: String?, @Body statements: JsonArray): Call<Void>

    /**
     * Takes a prebuilt RequestBody rather than a Gson-converted object, with statementId as a
     * query parameter.
     */
    @PUT("/statements")
    fun sendStatementCall(@Header("Authorization") basicAuth: String?, @Body body: RequestBody, @Query("statementId") statementId: String): Call<Void>

}
