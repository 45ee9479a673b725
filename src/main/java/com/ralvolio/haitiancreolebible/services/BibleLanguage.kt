/*
 * Enumerates the two languages: Creole and English.
 */
package com.ralvolio.haitiancreolebible.services

enum class BibleLanguage {
    Creole,
    English
}
