/*
 * Shows SettingsFrag as the whole window under the settings title: no layout is inflated, and the
 * fragment goes straight into android.R.id.content.
 */
package com.ralvolio.haitiancreolebible.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.fragments.SettingsFrag

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_settings)

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // replace puts SettingsFrag in place of anything already in the content frame.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFrag())
                .commit()
        }
    }
}
