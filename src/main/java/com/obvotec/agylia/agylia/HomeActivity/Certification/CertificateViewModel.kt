package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import kotlinx.coroutines.launch
import retrofit2.await

class CertificateViewModel(application: Application) : AndroidViewModel(application) {
    private val papi: PAPIEndpoint = PAPIEndpoint(application as AgyliaApplication)
    val userid: String = (application as AgyliaApplication).userProfileService.userUID

    /**
     * Starts with an empty result so observers get a non-null value before the first fetch
     * completes.
     */
    private val _certificates = MutableLiveData<CertificationResult>(CertificationResult())
    val certificates: LiveData<CertificationResult> = _certificates

    fun refresh() {
        viewModelScope.launch {
            // Runs in viewModelScope, so the request is cancelled when this ViewModel is cleared. A
            // failed request (no connection, an error answer) leaves the certificates as they are.
            var result = try { papi.getLearnerCertificates(userid)?.await() } catch (e: Exception) { null } ?: return@launch
            // Attach each certification's name to its certificate and the certificate's id and timestamp to the certification
            for (cert in result.certificates) {
                for (certdata in result.certifications) {
                    // Matching is by id across every pair. If several certificates share a
                    // certification, that certification keeps the id and timestamp of the last one
                    // in list order.
                    if (cert.certificationId == certdata.id) {
                        cert.setCertificationTitle(certdata.name)

                        certdata.setCertificationId(cert.id)
                        certdata.setTimestamp(cert.timestamp)
                    }
                }
            }
            _certificates.postValue(result)
        }
    }
}
