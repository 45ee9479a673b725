/*
 * Loads the Creole and English Bibles from bundled JSON assets when the object is first used, and
 * answers chapter lookups and navigation over them. Each load numbers the books and links every
 * chapter back to its book and every verse back to its chapter. Navigation, book lookup and random
 * picks walk only the Creole Bible, while chapter lookup by id can use either language. Audio for
 * a chapter is found in Firebase Storage by book name and chapter number, and the result is passed
 * back through a callback.
 */
package com.ralvolio.haitiancreolebible.services

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.model.GPBible
import com.ralvolio.haitiancreolebible.model.GPBook
import com.ralvolio.haitiancreolebible.model.GPChapter
import java.lang.ref.WeakReference

object GPBibleService {
    const val TAG = "GPBibleService"
    lateinit var creoleBible: GPBible
    lateinit var englishBible: GPBible
    private lateinit var storage: StorageReference

    /**
     * Both Bibles are parsed here, so the first access to this object reads and parses two full
     * JSON files on the calling thread.
     */
    init {
        initCreoleBible()
        initEnglishBible()
        storage = FirebaseStorage.getInstance().reference

    }

    /**
     * Reads the whole asset into one string, then lets Gson build the object tree from it.
     */
    private fun initCreoleBible() {
        // Load the Bible json
        val stream = BibleApplication.application.assets.open("bible_haitian_creole.json")
        val content = stream.bufferedReader().use { it.readText() }

        // Convert Json object into Bible object
        this.creoleBible = Gson().fromJson(content, GPBible::class.java)

        // Sequentially assign numeric values to each book
        var bookNumber = 0
        for (b in this.creoleBible.books) {
            b.number = bookNumber++
            for (c in b.chapters) {
                // Back-links are weak references, so a chapter reaches its book through get(),
                // which returns null once the book is gone.
                c.book = WeakReference(b)
                for (v in c.verses) {
                    v.chapter = WeakReference(c)
                }
            }

        }
    }

    private fun initEnglishBible() {
        // Load the Bible json
        val stream = BibleApplication.application.assets.open("bible_english.json")
        val content = stream.bufferedReader().use { it.readText() }

        // Convert Json object into Bible object
        this.englishBible = Gson().fromJson(content, GPBible::class.java)

        // Sequentially assign numeric values to each book
        var bookNumber = 0
        for (b in this.englishBible.books) {
            b.number = bookNumber++
            for (c in b.chapters) {
                c.book = WeakReference(b)
                for (v in c.verses) {
                    v.chapter = WeakReference(c)
                }
            }
        }
    }

    /**
     * Walks all chapters in order across book boundaries and returns the one seen just before the
     * match, so the first chapter of a book yields the last chapter of the previous book, and the
     * very first chapter yields null.
     */
    fun prevChapter(chapter: GPChapter): GPChapter? {
        var lastChapter: GPChapter? = null
        for (b in this.creoleBible.books) {
            for (c in b.chapters) {
                if (c == chapter) {
                    return lastChapter
                }
                lastChapter = c
            }
        }
        return lastChapter
    }

    /**
     * Returns the chapter after the match, crossing into the next book when needed; the final
     * chapter of the Bible, or a chapter not found, gives null.
     */
    fun nextChapter(chapter: GPChapter): GPChapter? {
        var foundCurrent = false
        for (b in this.creoleBible.books) {
            for (c in b.chapters) {
                if (foundCurrent) {
                    return c
                }
                if (c == chapter) {
                    foundCurrent = true
                }
            }
        }
        return null
    }

    /**
     * Exact, case-sensitive match on the name; the first book with that name wins.
     */
    fun getBook(name: String): GPBook? {
        for (book in this.creoleBible.books) {
            if (book.name == name) {
                return book
            }
        }
        return null
    }

    fun getChapter(id: String, language: BibleLanguage = BibleLanguage.Creole): GPChapter? {
        // Find chapter using id. This works for both Creole and English
        val bible = if (language == BibleLanguage.Creole) this.creoleBible else this.englishBible
        for (book in bible.books) {
            for (chapter in book.chapters) {
                // A chapter matches on either its current id or its oldId.
                if (chapter.id == id || chapter.oldId == id) {
                    return chapter
                }
            }
        }
        return null
    }

    /**
     * Gathers every chapter of every book so each chapter is equally likely, whatever its book's
     * size.
     */
    fun randomChapter() : GPChapter {
        val allChapters = arrayListOf<GPChapter>()
        for (book in this.creoleBible.books) {
            allChapters.addAll(book.chapters.toList())
        }
        return allChapters.random()
    }

    fun getChapterAudio(chapter: GPChapter,
                        completion: (GPChapter, java.lang.Exception?, Uri?)->Unit
    ) {
        // The lookup starts on a shared background pool; Firebase delivers the success and failure
        // listeners on the main thread by default.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
            // If the chapter has no book, or its weak book link was cleared, the task ends and
            // completion is never called.
            val book = chapter.book?.get() ?: return@Runnable
            val audioRef = storage.child("bible-audio/${book.name}/${chapter.number}.mp3")
            audioRef.downloadUrl.addOnSuccessListener {
                Log.d(TAG, it.toString())
                completion(chapter, null, it)
            }.addOnFailureListener {
                Log.d(TAG, it.toString())
                completion(chapter, it, null)
            }
        })
    }
}
