/*
 * Shows the failed-authentication layout and puts the "REASON" intent extra, when present, into
 * the reason text view; without it the view keeps its layout text.
 */
package com.obvotec.agylia.agylia

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class FailedAuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_failed_auth)
        val reason : String? = intent.getStringExtra("REASON")


        findViewById<TextView>(R.id.failed_reason_txt).also {
            reason?.let { reasonText ->
                it.text = reasonText
            }
        }

    }
}
