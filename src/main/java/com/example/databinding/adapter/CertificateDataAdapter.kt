/*
 * RecyclerView adapter that shows certificates, each with a title and a date in the device's
 * format, or one placeholder row when the list is null or empty. Callers pass a list through
 * setCertificates, which redraws every row. Call addContext before a placeholder row is bound or a
 * row is tapped, because the stored activity supplies the placeholder string, the application and
 * the call that starts PDFRenderActivity. A tap goes through SafeClickListener to goToCertificate,
 * which also ignores taps within one second of the last accepted tap.
 */
package com.example.databinding.adapter

import android.content.Intent
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.SafeClickListener
import com.obvotec.agylia.agylia.Data.Certification.Certificate
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.databinding.CertificateItemLayoutBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CertificateDataAdapter() :
    RecyclerView.Adapter<CertificateDataAdapter.CertificateViewHolder>() {

    inner class CertificateViewHolder(val binding: CertificateItemLayoutBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Null until setCertificates is called; null and empty are treated the same way.
     */
    private var certificates: List<Certificate>? = null
    private var homeActivity: BaseActivity? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CertificateViewHolder {
        val binding: CertificateItemLayoutBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(viewGroup.context),
                R.layout.certificate_item_layout, viewGroup, false
            )
        return CertificateViewHolder(binding)
    }

    override fun onBindViewHolder(certificateViewHolder: CertificateViewHolder, position: Int) {
        if (certificates != null && certificates!!.isNotEmpty()) {
            val cert = certificates!![position]
            // Parses timestamps such as "2021-03-04T10:15:30.000Z"; Locale.ROOT keeps parsing the
            // same on every device locale.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
            val date: Date? = parser.parse(certificates!![position].timestamp)
            // Medium date style follows the device's locale settings.
            val formatter: java.text.DateFormat? =
                android.text.format.DateFormat.getMediumDateFormat(certificateViewHolder.itemView.context)
            // Falls back to certificationTitle when title is null or empty.
            if (!cert.title.isNullOrEmpty()) {
                certificateViewHolder.binding.name = cert.title
            } else {
                certificateViewHolder.binding.name = cert.certificationTitle
            }
            if (!certificates.isNullOrEmpty()) {
                certificateViewHolder.binding.date =
                    date?.let {
                        formatter?.format(it)
                    }
                certificateViewHolder.itemView.setSafeOnClickListener {
                    goToCertificate(cert)
                }
            }
        } else {
            // Placeholder row shown at position 0; addContext must have been called before this
            // row is bound.
            certificateViewHolder.binding.name =
                homeActivity!!.resources.getString((R.string.no_certificates))
        }
    }
    /**
     * Shared by all rows, so a tap on one row blocks taps on every row for the next second.
     */
    private var lastClickTime: Long = 0

    fun addContext(baseActivity: BaseActivity) {
        homeActivity = baseActivity
    }

    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    fun goToCertificate(cert: Certificate) {

        // With the last accepted tap at 5000 ms, a tap at 5600 ms (600 < 1000) is ignored and a
        // tap at 6200 ms is accepted; elapsedRealtime does not change when the wall clock is
        // changed.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val app: AgyliaApplication = homeActivity?.application as AgyliaApplication
        val uid: String = app.userProfileService.userUID
        val myIntent = Intent(homeActivity, PDFRenderActivity::class.java)
        // The user id and certificate id go to PDFRenderActivity under the keys "UID" and
        // "CERTID".
        myIntent.putExtra("UID", uid)
        myIntent.putExtra("CERTID", cert.id)
        if (homeActivity != null) {
            homeActivity!!.startActivity(myIntent)
        }
    }

    override fun getItemCount(): Int {
        // Returns 1 for a null or empty list so the placeholder row is shown.
        return if (certificates == null || certificates!!.isEmpty()) {
            // one row for the "no certificates" message
            1
        } else {
            certificates!!.size
        }
    }

    fun setCertificates(certificates: ArrayList<Certificate>) {
        // Keeps a reference to the caller's list, not a copy.
        this.certificates = certificates
        notifyDataSetChanged()
    }
}
