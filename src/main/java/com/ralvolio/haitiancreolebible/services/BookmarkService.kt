/*
 * Stores bookmarked chapters as a set of chapter ids in shared preferences, and rebuilds the
 * chapters from those ids through GPBibleService when they are listed.
 */
package com.ralvolio.haitiancreolebible.services

import android.content.Context
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.model.GPChapter

object BookmarkService {

    private const val KEY_BOOKMARKS = "KEY_BOOKMARKS"
    private val prefs = BibleApplication.application.getSharedPreferences("com.ralvolio.BookmarkService", Context.MODE_PRIVATE)

    fun saveBookmark(chapter: GPChapter) {
        // The set returned by getStringSet must not be modified, so it is copied first; adding an
        // id that is already there changes nothing.
        val bookmarks = prefs.getStringSet(KEY_BOOKMARKS, mutableSetOf<String>())!!.toMutableSet()
        bookmarks.add(chapter.id)
        prefs.edit().putStringSet(KEY_BOOKMARKS, bookmarks).apply()
    }

    fun getBookmarks() : Array<GPChapter> {
        val bookmarks = prefs.getStringSet(KEY_BOOKMARKS, mutableSetOf<String>())!!
        // Ids that no longer resolve to a chapter are dropped; the result follows the set's
        // iteration order, which is unspecified.
        val chapters = bookmarks.mapNotNull {
            GPBibleService.getChapter(it)
        }
        return chapters.toTypedArray()
    }

    fun removeBookmark(chapter: GPChapter) {
        val bookmarks = prefs.getStringSet(KEY_BOOKMARKS, mutableSetOf<String>())!!.toMutableSet()
        bookmarks.remove(chapter.id)
        prefs.edit().putStringSet(KEY_BOOKMARKS, bookmarks).apply()
    }

    fun isBookmarked(chapter: GPChapter) : Boolean {
        val bookmarks = prefs.getStringSet(KEY_BOOKMARKS, mutableSetOf<String>())!!
        return bookmarks.contains(chapter.id)
    }
}
