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
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.SetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AcceptApprovalBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AddApprovalComment
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadApprovalsBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadCommentsBody
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each public method reaches PAPIEndpointAPI through getService and runs the request
 * asynchronously. Results and failures go to the callback the caller passes in.
 */
class PAPIEndpoint(application: AgyliaApplication) : DiscoverableService<PAPIEndpointAPI> (application, PAPIEndpointAPI::class.java) {

    override fun getServiceName(): String {
        return "papi"
    }

    fun GetUserProfile(username:String, callback: Callback<UserProfile>) {
        // The token is built inside the block, not before it, so the credentials are read at the
        // moment the request is made.
        getService {
            it.getUserProfile(buildAuthToken(), username).enqueue(callback)
        }
    }

    fun GetUserCatalogue(user:String, callback: Callback<UserCatalogue>) {
        Log.v("CATCALL","STARTED")
        getService {
            val body = GetCatalogueBody(user)
            Gson().toJson(body)

            it.getCatalogue(buildAuthToken(), body).enqueue(callback)

        }
    }

    fun GetAttachments(ref:String, callback: Callback<List<Attachment>>) {
        getService {
            val body = GetAttachmentsBody(ref)
            Gson().toJson(body)

            it.getAttachments(buildAuthToken(), body).enqueue(callback)

        }
    }

    fun getECommarce() {

    }

    /**
     * The enrolment result comes back only as success or failure through the Callback<Void>, with
     * no response body.
     */
    fun enrol( user: String, ref: String, callback: Callback<Void>) {
        getService {
            it.enrol(buildAuthToken(), user ,ref).enqueue(callback)
        }
    }

    fun unenrolLearner( user: String, ref: String, callback: Callback<Void>) {
        getService {
            it.unenrolLearner(buildAuthToken(), user ,ref).enqueue(callback)
        }
    }

    /**
     * The call is assigned only inside the getService block, so this returns null unless that
     * block has run before the method returns. A non-null call has already been enqueued here, so
     * callers must not enqueue or execute it again, because Retrofit rejects a second run of the
     * same call. To read the result, clone the call first.
     */
    fun getLearnerCertificates(user: String):Call<CertificationResult>? {
        var call = null as Call<CertificationResult>?
        getService {
            // apply enqueues the call and then yields that same call, which is what gets stored
            // and returned. This callback only logs the outcome and delivers nothing to the
            // caller.
            call = it.getLearnerCertificates(user).apply { enqueue(object : Callback<CertificationResult> {
                override fun onResponse(call: Call<CertificationResult>, response: Response<CertificationResult>) {
                    Log.v("cards", "response: " + response)
                }

                override fun onFailure(call: Call<CertificationResult>, t: Throwable) {
                    Log.v("cards", "t: " + t.message)
                    t?.printStackTrace()
                }

            } ) }
        }
        return call
    }

    /**
     * Works like getLearnerCertificates but returns the raw okhttp3 ResponseBody. It can also
     * return null, and any returned call is already enqueued.
     */
    fun getLearnerCertificate( user: String, ref: String): Call<okhttp3.ResponseBody>? {
        var call = null as Call<okhttp3.ResponseBody>?
        getService {
            call = it.getLearnerCertificate(user, ref).apply { enqueue(object : Callback<okhttp3.ResponseBody> {
                override fun onResponse(call: Call<okhttp3.ResponseBody>, response: Response<okhttp3.ResponseBody>) {
                    Log.v("cards", "response: " + response)
                }

                override fun onFailure(call: Call<okhttp3.ResponseBody>, t: Throwable) {
                    Log.v("cards", "t: " + t.message)
                    t?.printStackTrace()
                }

            } ) }
        }
        return call
    }

    /**
     * The profile, the item and the status are all passed straight to the API method. How they are
     * encoded is set by PAPIEndpointAPI.
     */
    fun UpdateUserCatalogueItem(userProfile: UserProfile, item: CatalogueItem, status: String, callback: Callback<Void>) {
        getService {
            it.updateUserCatalogueItem(buildAuthToken(), userProfile, item, status).enqueue(callback)
        }
    }

    fun ResetPassword(userId: String, callback: Callback<Void>) {
        getService {
            it.resetPassword(buildAuthToken(), userId).enqueue(callback)
        }
    }

    fun RegisterDevice(platform: String, name: String, uuid: String, token: String) {
        getService {
            it.registerDevice(platform, name, uuid, token, buildAuthToken())
        }


    }

    fun GetProfileFields(callback: Callback<Field>) {
        getService {

            ResetUserPasswordBody("")
            it.getProfileFields(buildAuthToken()).enqueue(callback)
        }
    }

    fun RegisterInterest(username: String, eventId: String, callback: Callback<Void>) {
        getService {
            it.registerInterest(buildAuthToken(), username, eventId).enqueue(callback)
        }
    }

    fun registerUser(registerUserBody: RegisterUserBody, callback: Callback<Void>) {
        getService {
            it.registerUser(buildAuthToken(), registerUserBody).enqueue(callback)
        }
    }

    fun updateUser(editUserBody: UpdateUserBody, callback: Callback<Void>) {
        getService {
            it.updateUser(buildAuthToken(), editUserBody).enqueue(callback)
        }
    }

    fun UpdateUserSessionEnrolment( username: String, sessionId: String, enrolmentStatus: String, callback: Callback<Void>) {
        getService {
            it.updateUserSessionEnrolment(buildAuthToken(), username, sessionId, enrolmentStatus).enqueue(callback)
        }
    }

    fun getRegisterStatus(status: String, callback:Callback<GetStatusResponse>) {
      getService {
          it.getStatus(buildAuthToken(), status).enqueue(callback)
      }
    }

    /**
     * Builds an HTTP Basic Authorization value from the application's stored credentials, read
     * fresh on every call, so changed credentials apply to the next request. For example,
     * credentials "a:b" give "Basic YTpi". The !! throws a NullPointerException when
     * applicationScope is null, so call this only once a scope exists.
     */
    internal fun buildAuthToken(): String {
        val basic = getApplication().applicationScope!!.credentials.toByteArray()
        return "Basic " + Base64.encodeBase64String(basic)
    }

    fun getTask(getTaskBody: GetTaskBody, callback: Callback<TaskItem>) {
        val json = Gson().toJson(getTaskBody)
        getService {
            it.getTask(buildAuthToken(), getTaskBody).enqueue(callback)
        }
    }
    fun SetTask(setTaskBody: SetTaskBody, callback: Callback<Void>) {
        val json = Gson().toJson(setTaskBody)
        getService {
            it.setTask(buildAuthToken(), setTaskBody).enqueue(callback)
        }
    }

    fun CancelTask(cancelTaskBody: CancelTaskBody, callback: Callback<Void>) {
        val json = Gson().toJson(cancelTaskBody)
        getService {
            it.cancelTask(buildAuthToken(), cancelTaskBody).enqueue(callback)
        }
    }

    fun addTaskComment(addCommentBody: AddCommentBody,callback: Callback<Void>) {
        val json = Gson().toJson(addCommentBody)
        getService {
            it.addTaskComment(buildAuthToken(), addCommentBody).enqueue(callback)
        }
    }

    fun deleteTaskEvidence(deleteEvidence: DeleteEvidenceBody, callback: Callback<Void>) {
        val json = Gson().toJson(deleteEvidence)
        getService {
            it.deleteTaskEvidence(buildAuthToken(), deleteEvidence).enqueue(callback)
        }
    }

    /**
     * The result list type is ArrayList, so the callback must be typed to match.
     */
    fun ReadApprovals(getApprovalsBody: ReadApprovalsBody, callback: Callback<ArrayList<Approval>>) {
        getService {
            it.readApprovals(buildAuthToken(), getApprovalsBody).enqueue(callback)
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
            it.acceptApproval(buildAuthToken(), acceptBody).enqueue(callback)
        }
    }
    fun rejectApproval(acceptBody: AcceptApprovalBody, callback: Callback<Void>) {
        getService {
            it.rejectApproval(buildAuthToken(), acceptBody).enqueue(callback)
        }
    }
}
