/*
 * Models one verse; chapterInfo walks its weak chapter link and then that chapter's book link,
 * throwing unless both are set and still reachable.
 */
package com.ralvolio.haitiancreolebible.model

import java.lang.ref.WeakReference

data class GPVerse(
    val number: String,
    val scripture: String
) {
    var chapter: WeakReference<GPChapter>? = null
    val chapterInfo: Pair<String, String>
        get() {
            val bookName = chapter!!.get()!!.book!!.get()!!.name
            val chapterNumber = chapter!!.get()!!.number
            return Pair(bookName, chapterNumber)
        }
}
