/*
 * Holds the whole Bible as an array of books.
 */
package com.ralvolio.haitiancreolebible.model

data class GPBible(
    val books: Array<GPBook>
)
