/*
 * Models a chapter of verses with a weak link back to its book, used to build its title and its
 * ids.
 */
package com.ralvolio.haitiancreolebible.model

import java.lang.ref.WeakReference

data class GPChapter(
    val number: String,
    val verses: Array<GPVerse>
) {
    var book: WeakReference<GPBook>? = null
    val title: String
        get() {
            return "${book?.get()?.name} - $number"
        }
    /**
     * id and oldId throw unless book is set and still reachable; e.g. book number 1, chapter "3"
     * gives id "1-3".
     */
    val id: String
        get() {
            return "${book!!.get()!!.number}-$number"
        }
    val oldId: String
        get() {
            return "${book!!.get()!!.name}-$number"
        }
}
