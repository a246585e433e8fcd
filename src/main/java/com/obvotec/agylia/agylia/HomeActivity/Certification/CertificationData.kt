/*
 * Holds an endpoint bound to the application and one LiveData of certifications for the current
 * user.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Certification.Certification
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import retrofit2.await

class CertificationData ( var application:AgyliaApplication ) {
    companion object {
        private val TAG = "CertificationData"
    }

    private val papi = PAPIEndpoint(application)
    private var certifications = ArrayList<Certification>()
    private val mutableLiveData = MutableLiveData<List<Certification>>()

    /**
     * Suspends while fetching the current user's certificate result, logs it, then returns the
     * same LiveData instance on every call; a failed request throws out of this method instead of
     * returning.
     */
    suspend fun getMutableLiveData(): MutableLiveData<List<Certification>> {

        val uid = application.userProfileService.userUID

        val result: CertificationResult? = papi.getLearnerCertificates(uid)?.await()

        Log.d(TAG, "CertificateResult ${result}")

        return mutableLiveData
    }
}
