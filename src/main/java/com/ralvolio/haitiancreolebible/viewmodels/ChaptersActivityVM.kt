/*
 * Keeps the chapters screen's book name in a SavedStateHandle and copies it from the launching
 * Intent only once, with the done flag stored in the same handle.
 */
package com.ralvolio.haitiancreolebible.viewmodels

import android.content.Intent

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ralvolio.haitiancreolebible.activities.ChaptersActivity

private const val STATE_INTENT_IMPORTED = "STATE_INTENT_IMPORTED"
private const val STATE_BOOK_NAME = "STATE_BOOK_NAME"

class ChaptersActivityVM(private val state: SavedStateHandle) : ViewModel() {

    private var intentImported: Boolean
        get() = state.get<Boolean>(STATE_INTENT_IMPORTED) ?: false
        set(value) { state.set(STATE_INTENT_IMPORTED, value) }

    var bookName: String?
        get() = state.get<String>(STATE_BOOK_NAME)
        set(value) { state.set(STATE_BOOK_NAME, value) }

    fun importIntent(intent: Intent) {
        // Later calls, including after recreation, keep the stored name; a missing extra stores
        // null but still sets the flag.
        if (intentImported) return
        bookName = intent.getStringExtra(ChaptersActivity.KEY_BOOK_NAME)
        intentImported = true
    }
}
