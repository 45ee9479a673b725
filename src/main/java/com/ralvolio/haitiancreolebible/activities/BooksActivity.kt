/*
 * Builds a vertical, divided list of the books in GPBibleService.creoleBible when the screen is
 * created, and turns a tap on a row into a move to ChaptersActivity. The tap first goes to
 * AdManager.presentInterstitial, and only its callback starts ChaptersActivity, passing the book's
 * name under KEY_BOOK_NAME.
 */
package com.ralvolio.haitiancreolebible.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.adapters.BooksAdapter
import com.ralvolio.haitiancreolebible.databinding.ActivityChaptersBinding
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.GPBibleService

/**
 * Lists the books of the Creole Bible; a tap opens the book's chapters.
 */
class BooksActivity : UpSellActivity() {

    /**
     * Binding of the chapters layout, used here as well; its root is the list itself.
     */
    private lateinit var binding: ActivityChaptersBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChaptersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle(R.string.title_activity_books)

        val booksAdapter = BooksAdapter()
        booksAdapter.submitList(GPBibleService.creoleBible.books.toList())
        booksAdapter.onClickListener = { book ->
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, ChaptersActivity::class.java)
                intent.putExtra(ChaptersActivity.KEY_BOOK_NAME, book.name)
                startActivity(intent)
            }
        }

        binding.recyclerView.apply {
            // Declares that adapter changes don't resize the RecyclerView itself, which lets it
            // skip relayout of its parent.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@BooksActivity)
            adapter = booksAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }
}
