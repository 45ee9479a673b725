/*
 * Keeps two on/off user settings in the app's default shared preferences through properties. Both
 * read true while no value has been stored, and writes use apply, which updates the in-memory
 * value at once and saves to disk in the background.
 */
package com.ralvolio.haitiancreolebible.services

import android.preference.PreferenceManager
import com.ralvolio.haitiancreolebible.BibleApplication

object SettingManager {
    val KEY_VERSE_OF_THE_DAY_ENABLED = "verse_of_the_day_enabled"
    val KEY_AUTO_PLAY_NEXT_CHAPTER = "auto_play_next_chapter"

    /**
     * Uses the application context, so the preferences are shared app-wide.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(BibleApplication.application)

    var versesOfTheDayEnabled : Boolean
        get() {
            return prefs.getBoolean(KEY_VERSE_OF_THE_DAY_ENABLED, true)
        }
        set(value) {
            prefs.edit().putBoolean(KEY_VERSE_OF_THE_DAY_ENABLED, value).apply()
        }

    var autoPlayNextChapter : Boolean
        get() {
            return prefs.getBoolean(KEY_AUTO_PLAY_NEXT_CHAPTER, true)
        }
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_PLAY_NEXT_CHAPTER, value).apply()
        }
}
