package com.ralvolio.haitiancreolebible.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.adapters.ChaptersAdapter
import com.ralvolio.haitiancreolebible.databinding.ActivityChaptersBinding
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.BookmarkService

/**
 * Lists the bookmarked chapters; a tap opens the chapter's verses.
 */
class BookmarksActivity : UpSellActivity() {

    private lateinit var binding: ActivityChaptersBinding
    private val adapter = ChaptersAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChaptersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle(R.string.title_activity_bookmarks)

        // Bookmarks span books, so each row names its book.
        adapter.render = { chapter -> "${chapter.book?.get()?.displayName} ${chapter.number}" }
        adapter.onClickListener = { chapter ->
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, VersesActivity::class.java)
                intent.putExtra(VersesActivity.KEY_CHAPTER_ID, chapter.id)
                startActivity(intent)
            }
        }

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@BookmarksActivity)
            this.adapter = this@BookmarksActivity.adapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, since a chapter may have been bookmarked or removed meanwhile.
        adapter.submitList(BookmarkService.getBookmarks().toList())
    }
}
