/*
 * Holds the verses screen's display and playback state in a SavedStateHandle, with each property
 * reading and writing one key and Boolean properties reading false when their key is absent.
 * importIntent seeds the chapter id, highlighted verses and player flag from the launching Intent,
 * but only once per saved state.
 */
package com.ralvolio.haitiancreolebible.viewmodels

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.ralvolio.haitiancreolebible.activities.VersesActivity

private const val STATE_IS_IN_EDIT_MODE = "STATE_IS_IN_EDIT_MODE"
private const val STATE_IS_IN_SPLIT_MODE = "STATE_IS_IN_SPLIT_MODE"
private const val STATE_PLAYER_IS_ACTIVE = "STATE_PLAYER_IS_ACTIVE"
private const val STATE_IS_FULL_SCREEN = "STATE_IS_FULL_SCREEN"
private const val STATE_AUDIO_URL = "STATE_AUDIO_URL"
private const val STATE_INTENT_IMPORTED = "STATE_INTENT_IMPORTED"
private const val STATE_PLAY_NEXT_CHAPTER = "STATE_PLAY_NEXT_CHAPTER"

class VersesActivityVM(
        application: Application,
        private val state: SavedStateHandle
) : AndroidViewModel(application) {

    private var intentImported: Boolean
        get() = state.get<Boolean>(STATE_INTENT_IMPORTED) ?: false
        set(value) { state.set(STATE_INTENT_IMPORTED, value) }

    var isInEditMode: Boolean
        get() = state.get<Boolean>(STATE_IS_IN_EDIT_MODE) ?: false
        set(value) { state.set(STATE_IS_IN_EDIT_MODE, value) }

    var playerIsActive: Boolean
        get() = state.get<Boolean>(STATE_PLAYER_IS_ACTIVE) ?: false
        set(value) { state.set(STATE_PLAYER_IS_ACTIVE, value) }

    var isFullScreen: Boolean
        get() = state.get<Boolean>(STATE_IS_FULL_SCREEN) ?: false
        set(value) { state.set(STATE_IS_FULL_SCREEN, value) }

    /**
     * Stored under literal keys, not the file's constants, so these strings must stay distinct
     * from the other keys in this handle.
     */
    var chapterId: String?
        get() = state.get<String>("KEY_CHAPTER_ID")
        set(value) { state.set("KEY_CHAPTER_ID", value) }

    var highlightedVerses: String?
        get() = state.get<String>("KEY_VERSES")
        set(value) { state.set("KEY_VERSES", value) }

    var audioUrl: String?
        get() = state.get<String>(STATE_AUDIO_URL)
        set(value) { state.set(STATE_AUDIO_URL, value) }

    var inSplitMode: Boolean
        get() = state.get<Boolean>(STATE_IS_IN_SPLIT_MODE) ?: false
        set(value) { state.set(STATE_IS_IN_SPLIT_MODE, value) }

    /**
     * Returns the same stored value as audioUrl and keeps no copy of its own.
     */
    val cachedAudioUrl: String?
        get() = audioUrl

    fun importIntent(intent: Intent) {
        // The persisted flag stops later calls from overwriting values changed since the first
        // import, such as playerIsActive.
        if (intentImported) return
        chapterId = intent.getStringExtra(VersesActivity.KEY_CHAPTER_ID)
        highlightedVerses = intent.getStringExtra(VersesActivity.KEY_VERSES)
        // A missing extra gives false here, while the missing string extras above store null.
        playerIsActive = intent.getBooleanExtra(VersesActivity.KEY_PLAYER_IS_ACTIVE, false)
        intentImported = true
    }
}
