/*
 * Describes one book: its number, two name forms and its chapters.
 */
package com.ralvolio.haitiancreolebible.model

data class GPBook(
    var number: Int,
    val name: String,
    val displayName: String,
    val chapters: Array<GPChapter>
) {
}
