/*
 * Wraps a discovered remote service under the name "papi" and exposes one method per remote
 * operation. Each method asks getService for the API instance and receives it in a lambda. There
 * it builds a request body, adds a Basic authorization header from buildAuthToken, and enqueues
 * the call so the caller's Retrofit callback gets the answer asynchronously. Some bodies go to the
 * API as typed objects, while others are first turned into raw JSON by jsonBody. The two suspend
 * functions instead hand back the unsent Call for the caller to execute.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import android.util.Log

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterUserBody
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody
import com.obvotec.agylia.agylia.approvals.Approval
import com.obvotec.agylia.agylia.approvals.ApprovalComment
import com.obvotec.agylia.agylia.services.DiscoverableService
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
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PAPIEndpoint(application: AgyliaApplication) : DiscoverableService<PAPIEndpointAPI> (application, PAPIEndpointAPI::class.java) {

    override fun getServiceName(): String {
        return "papi"
    }

    fun GetUserProfile(username:String, callback: Callback<UserProfile>) {
        getService {
            // The header is built inside the lambda, so it uses the credentials held when the
            // service is found, not when GetUserProfile was called.
            it.getUserInfo(buildAuthToken(), GetUserInfoBody(username)).enqueue(callback)
        }
    }

    fun GetUserCatalogue(user:String, callback: Callback<UserCatalogue>) {
        // This logs before the service lookup starts, so it marks that the request began, not that
        // an answer arrived.
        Log.v("CATCALL","STARTED")
        getService {
            val body = GetCatalogueBody(user)

            it.getCatalogue(buildAuthToken(), body).enqueue(callback)

        }
    }

    // Callers type the list loosely (List<Any>, Any); Gson fills it with Attachments either way.
    @Suppress("UNCHECKED_CAST")
    fun GetAttachments(ref:String, callback: Callback<in List<Attachment>>) {
        getService {
            val body = GetAttachmentsBody(ref)

            // The unchecked cast lets callers pass a callback typed for a wider list element
            // without changing the API declaration.
            it.getAttachments(buildAuthToken(), body).enqueue(callback as Callback<List<Attachment>>)

        }
    }

    fun getECommerce() {

    }

    fun enrol( user: String, ref: String, callback: Callback<Void>) {
        getService {
            // enrol and unenrolLearner send the same EnrolTaskBody shape; only the remote
            // operation differs.
            it.enrolLearner(buildAuthToken(), EnrolTaskBody(user ,ref)).enqueue(callback)
        }
    }

    fun unenrolLearner( user: String, ref: String, callback: Callback<Void>) {
        getService {
            it.unenrolLearner(buildAuthToken(), EnrolTaskBody(user ,ref)).enqueue(callback)
        }
    }

    /**
     * Suspends until the service is found, then returns the call unsent: the caller runs it once
     * (await), so the answer reaches the caller.
     */
    suspend fun getLearnerCertificates(user: String):Call<CertificationResult>? = suspendCoroutine { cont ->
        getService {
            // suspendCoroutine allows only one resume, so this relies on getService running its
            // lambda exactly once. The returned Call has not been enqueued or executed yet.
            cont.resume(it.getLearnerCertificates(buildAuthToken(), GetCatalogueBody(user)))
        }
    }

    /**
     * Works like getLearnerCertificates but the call answers with the raw okhttp3 ResponseBody.
     */
    suspend fun getLearnerCertificate( user: String, ref: String): Call<okhttp3.ResponseBody>? = suspendCoroutine { cont ->
        getService {
            // The ResponseBody is left unparsed, so the caller must read it and close it.
            cont.resume(it.getLearnerCertificate(buildAuthToken(), GetCertBody(user, ref)))
        }
    }

    /**
     * The profile's user name, the item's id and the status are sent in an UpdateItemBody.
     */
    fun UpdateUserCatalogueItem(userProfile: UserProfile, item: CatalogueItem, status: String, callback: Callback<Void>) {
        getService {
            it.updateItemStatus(buildAuthToken(), UpdateItemBody(userProfile.username, item.id, status)).enqueue(callback)
        }
    }

    fun ResetPassword(userId: String, callback: Callback<Void>) {
        getService {
            // This request is wrapped by jsonBody into a raw application/json body rather than
            // passed as a typed object, so the API method receives JSON that is already encoded.
            it.resetPassword(buildAuthToken(), jsonBody(ResetUserPasswordBody(userId))).enqueue(callback)
        }
    }

    fun RegisterDevice(platform: String, name: String, uuid: String, token: String) {
        getService {
            // This is fire-and-forget: the caller gets no callback, and both success and failure
            // are only written to the verbose log.
            it.registerDevice(buildAuthToken(), jsonBody(RegisterDeviceBody(platform, name, uuid, token))).enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Log.v("RegisterDevice", "response: " + response)
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.v("RegisterDevice", "t: " + t.message)
                }
            })
        }


    }

    fun GetProfileFields(callback: Callback<Field>) {
        getService {

            it.getProfileFields(buildAuthToken()).enqueue(callback)
        }
    }

    fun RegisterInterest(username: String, eventId: String, callback: Callback<Void?>) {
        getService {
            // The username and event id are nested inside a params object, so the JSON has an
            // outer wrapper rather than flat fields.
            it.registerEventInterest(buildAuthToken(), jsonBody(RegisterEventInterestBody(RegisterEventInterestBodyParams(username, eventId)))).enqueue(callback)
        }
    }

    fun registerUser(registerUserBody: RegisterUserBody, callback: Callback<Void>) {
        getService {
            it.registerUser(buildAuthToken(), jsonBody(registerUserBody)).enqueue(callback)
        }
    }

    // SetUser both creates and updates; the body's action tells which.
    fun updateUser(editUserBody: UpdateUserBody, callback: Callback<Void?>) {
        getService {
            // This uses the same remote operation and jsonBody path as registerUser. Only the body
            // type passed in differs.
            it.registerUser(buildAuthToken(), jsonBody(editUserBody)).enqueue(callback)
        }
    }

    fun UpdateUserSessionEnrolment( username: String, sessionId: String, enrolmentStatus: String, callback: Callback<Void?>) {
        getService {
            // As with RegisterInterest, the three values are nested in a params object before JSON
            // encoding.
            it.updateSessionEnrolment(buildAuthToken(), jsonBody(UpdateSessionEnrolmentBody(UpdateSessionEnrolmentParams(username, sessionId, enrolmentStatus)))).enqueue(callback)
        }
    }

    fun getRegisterStatus(status: String, callback:Callback<GetStatusResponse>) {
      getService {
          // The status string goes to the API as a plain argument, not inside a body object.
          it.getStatus(buildAuthToken(), status).enqueue(callback)
      }
    }

    /**
     * Builds the value for the Authorization header. The credentials string is turned into UTF-8
     * bytes and Base64-encoded, so "a:b" gives "Basic YTpi". The !! throws NullPointerException if
     * applicationScope is null, and every request method here calls this.
     */
    internal fun buildAuthToken(): String {
        val basic = application.applicationScope!!.credentials.toByteArray()
        return "Basic " + Base64.encodeBase64String(basic)
    }

    /**
     * A new Gson serializes any object using its field names. The result is wrapped with the
     * application/json media type so the API method sends the text exactly as produced.
     */
    private fun jsonBody(body: Any): RequestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(body))

    fun getTask(getTaskBody: GetTaskBody, callback: Callback<TaskItem>) {
        getService {
            // Task operations from here on pass their body objects straight to the API without
            // jsonBody. How they are encoded depends on the API interface.
            it.getTask(buildAuthToken(), getTaskBody).enqueue(callback)
        }
    }
    fun SetTask(setTaskBody: SetTaskBody, callback: Callback<Void>) {
        getService {
            // SetTask only reports success or failure through the Void callback; the updated task
            // must be fetched again with getTask.
            it.setTask(buildAuthToken(), setTaskBody).enqueue(callback)
        }
    }

    fun CancelTask(cancelTaskBody: CancelTaskBody, callback: Callback<Void>) {
        getService {
            it.cancelTask(buildAuthToken(), cancelTaskBody).enqueue(callback)
        }
    }

    fun addTaskComment(addCommentBody: AddCommentBody,callback: Callback<Void?>) {
        getService {
            it.addTaskComment(buildAuthToken(), addCommentBody).enqueue(callback)
        }
    }

    fun deleteTaskEvidence(deleteEvidence: DeleteEvidenceBody, callback: Callback<Void>) {
        getService {
            it.deleteTaskEvidence(buildAuthToken(), deleteEvidence).enqueue(callback)
        }
    }

    fun ReadApprovals(readApprovalsBody: ReadApprovalsBody, callback: Callback<ArrayList<Approval>>) {
        getService {
            // The callback gets an ArrayList of Approval parsed from the response.
            it.readApprovals(buildAuthToken(), readApprovalsBody).enqueue(callback)
        }
    }

    fun readComments(readCommentsBody: ReadCommentsBody, callback: Callback<ArrayList<ApprovalComment>>) {
        getService {
            it.readComments(buildAuthToken(), readCommentsBody).enqueue(callback)
        }
    }

    fun addApprovalComment(comment: AddApprovalComment, callback: Callback<Void>) {
        getService {
            it.addApprovalComment(buildAuthToken(), comment).enqueue(callback)
        }
    }

    fun acceptApproval(acceptBody: AcceptApprovalBody, callback: Callback<Void>) {
        getService {
            // acceptApproval and rejectApproval both take an AcceptApprovalBody; the remote
            // operation called is the only thing that tells accept from reject.
            it.acceptApproval(buildAuthToken(), acceptBody).enqueue(callback)
        }
    }
    fun rejectApproval(acceptBody: AcceptApprovalBody, callback: Callback<Void>) {
        getService {
            it.rejectApproval(buildAuthToken(), acceptBody).enqueue(callback)
        }
    }
}
