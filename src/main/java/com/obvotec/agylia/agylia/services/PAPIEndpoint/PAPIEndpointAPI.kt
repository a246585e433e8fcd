/*
 * Declares the Retrofit service for the Agylia API. Retrofit generates an implementation whose
 * methods each build a Call for one path, relative to the configured base URL, and send the
 * caller's token in the Authorization header. No request goes out until the caller executes or
 * enqueues the returned Call. POST methods take either a typed body object, which the converter
 * serializes, or a prebuilt RequestBody the caller has already encoded. A Call<Void> result
 * discards any response body and reports only success or failure.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.approvals.Approval
import com.obvotec.agylia.agylia.approvals.ApprovalComment
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.AddCommentBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.CancelTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.DeleteEvidenceBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.EnrolTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.SetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AcceptApprovalBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AddApprovalComment
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadApprovalsBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadCommentsBody

import java.util.ArrayList

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Interface for the Retrofit API class that contacts the Agylia API endpoints.
 */

interface PAPIEndpointAPI {

    /**
     * A GET with no body, where the token is the only argument and the reply is parsed into a
     * single Field.
     */
    @GET("ProfileFields")
    fun getProfileFields(
            @Header("Authorization") authToken: String
    ): Call<Field>

    /**
     * The status argument replaces {status} in the path, so a value x requests status/x, and
     * Retrofit URL-encodes it by default.
     */
    @GET("status/{status}")
    fun getStatus(
            @Header("Authorization") authToken: String,
            @Path("status") status: String
    ): Call<GetStatusResponse>

    /**
     * A raw RequestBody bypasses the converter, so the caller picks the content type and encoding.
     */
    @POST("SetUser")
    fun registerUser(
            @Header("Authorization") authToken: String,
            @Body requestBody: RequestBody
    ): Call<Void>

    /**
     * This follows the same raw-body pattern as registerUser and sends whatever bytes the caller
     * built.
     */
    @POST("SetUserEventInterest")
    fun registerEventInterest(
        @Header("Authorization") authToken: String,
        @Body requestBody: RequestBody
    ): Call<Void>

    /**
     * GetUserInfoBody sends the uid unchanged, so an empty uid goes out empty, unlike in
     * getCatalogue.
     */
    @POST("GetUser")
    fun getUserInfo(
            @Header("Authorization") authToken: String,
            @Body body: GetUserInfoBody
    ): Call<UserProfile>

    /**
     * GetCatalogueBody replaces an empty uid with "AppUser" before the request is built.
     */
    @POST("GetCatalogue")
    fun getCatalogue(
            @Header("Authorization") authToken: String,
            @Body body: GetCatalogueBody
    ): Call<UserCatalogue>

    @POST("tasks/GetTask")
    fun getTask(
            @Header("Authorization") authToken: String,
            @Body body: GetTaskBody
    ): Call<TaskItem>

    /**
     * addTaskComment, setTask, cancelTask and deleteTaskEvidence all POST to tasks/SetTask, and
     * the action differs only in the body type sent.
     */
    @POST("tasks/SetTask")
    fun addTaskComment(
            @Header("Authorization") authToken: String,
            @Body body: AddCommentBody
    ): Call<Void>

    @POST("tasks/SetTask")
    fun setTask(
            @Header("Authorization") authToken: String,
            @Body body: SetTaskBody
    ): Call<Void>

    @POST("tasks/SetTask")
    fun cancelTask(
            @Header("Authorization") authToken: String,
            @Body body: CancelTaskBody
    ): Call<Void>

    /**
     * enrolLearner and unenrolLearner send the same EnrolTaskBody, and only the path selects enrol
     * or unenrol.
     */
    @POST("EnrolLearner")
    fun enrolLearner(
        @Header("Authorization") authToken: String,
        @Body body: EnrolTaskBody
    ): Call<Void>

    @POST("UnenrolLearner")
    fun unenrolLearner(
        @Header("Authorization") authToken: String,
        @Body body: EnrolTaskBody
    ): Call<Void>

    @POST("tasks/SetTask")
    fun deleteTaskEvidence(
        @Header("Authorization") authToken: String,
        @Body body: DeleteEvidenceBody
    ): Call<Void>

    /**
     * A GetCatalogueBody is sent here, so the request carries only a uid, with an empty uid
     * replaced by "AppUser".
     */
    @POST("LearnerCertificates")
    fun getLearnerCertificates(
            @Header("Authorization") authToken: String,
            @Body body: GetCatalogueBody
    ): Call<CertificationResult>

    /**
     * This returns the raw ResponseBody rather than a parsed model, so the caller reads the bytes
     * itself and must close the body afterwards.
     */
    @POST("LearnerCertificate")
    fun getLearnerCertificate(
            @Header("Authorization") authToken: String,
            @Body body: GetCertBody
    ): Call<ResponseBody>

    @POST("GetAttachments")
    fun getAttachments(
            @Header("Authorization") authToken: String,
            @Body body: GetAttachmentsBody
    ): Call<List<Attachment>>

    @POST("RegisterDevice")
    fun registerDevice(
            @Header("Authorization") authToken: String,
            @Body requestBody: RequestBody
    ): Call<Void>

    @POST("ResetPassword")
    fun resetPassword(
            @Header("Authorization") authToken: String,
            @Body body: RequestBody
    ): Call<Void>

    @POST("approvals/ReadApprovals")
    fun readApprovals(
            @Header("Authorization") authToken: String,
            @Body body: ReadApprovalsBody
    ): Call<ArrayList<Approval>>

    /**
     * acceptApproval and rejectApproval send the same AcceptApprovalBody, and the path alone
     * decides the outcome.
     */
    @POST("approvals/AcceptApproval")
    fun acceptApproval(
            @Header("Authorization") authToken: String,
            @Body body: AcceptApprovalBody
    ): Call<Void>

    @POST("approvals/RejectApproval")
    fun rejectApproval(
            @Header("Authorization") authToken: String,
            @Body body: AcceptApprovalBody
    ): Call<Void>

    @POST("approvals/AddComment")
    fun addApprovalComment(
            @Header("Authorization") authToken: String,
            @Body body: AddApprovalComment
    ): Call<Void>

    @POST("approvals/ReadComments")
    fun readComments(
            @Header("Authorization") authToken: String,
            @Body body: ReadCommentsBody
    ): Call<ArrayList<ApprovalComment>>

    /**
     * UpdateItemBody stores itemId in its ref field, so the payload holds uid, ref and status
     * under params.
     */
    @POST("SetUserContentStatus")
    fun updateItemStatus(
            @Header("Authorization") authToken: String,
            @Body body: UpdateItemBody
    ): Call<Void>

    /**
     * The caller encodes this body, and nothing in the signature ties it to a particular model
     * class.
     */
    @POST("SetUserSessionEnrollment")
    fun updateSessionEnrolment(
            @Header("Authorization") authToken: String,
            @Body body: RequestBody
    ): Call<Void>
}
