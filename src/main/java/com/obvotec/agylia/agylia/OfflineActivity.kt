package com.obvotec.agylia.agylia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown when the app starts with no network and nothing stored to work from.
 */
class OfflineActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.offline_activity_layout)
    }
}
