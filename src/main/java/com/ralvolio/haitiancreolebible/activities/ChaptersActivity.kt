/*
 * Shows the chapters of one book in a list and opens the verses screen for a tapped chapter once
 * an interstitial ad callback runs. onCreate passes the launching intent to the view model, looks
 * up the book by the name it returns, clears the shared updatedChapter and builds the list.
 * updatedChapter lives in the companion, so every instance shares it. When onResume finds it set,
 * it switches to that chapter's book, rebuilds the list, scrolls to the chapter and clears it
 * again. setup does nothing while book is null.
 */
package com.ralvolio.haitiancreolebible.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvolio.haitiancreolebible.adapters.ChaptersAdapter
import com.ralvolio.haitiancreolebible.databinding.ActivityChaptersBinding
import com.ralvolio.haitiancreolebible.model.GPBook
import com.ralvolio.haitiancreolebible.model.GPChapter
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.GPBibleService
import com.ralvolio.haitiancreolebible.viewmodels.ChaptersActivityVM

class ChaptersActivity : UpSellActivity() {
    /*-----------------------------------*/
    // region Companion
    /*-----------------------------------*/
    companion object {
        /*--------------------------------*/
        // Constants
        /*--------------------------------*/
        //region Constants
        const val KEY_BOOK_NAME = "KEY_BOOK_NAME"
        //endregion Constants

        /*--------------------------------*/
        // Static variables
        /*--------------------------------*/
        //region Static variables
        var updatedChapter: GPChapter? = null
        //endregion Static variables
    }
    //endregion Companion


    /*-----------------------------------*/
    // region Variables
    /*-----------------------------------*/

    /*--------------------------------*/
    // Services
    /*--------------------------------*/
    //region Services
    private val vmFactory by lazy { SavedStateViewModelFactory(this.application, this) }
    /**
     * The view model comes from the lazily built SavedStateViewModelFactory, so neither is created
     * until vm is first read in onCreate.
     */
    private val vm: ChaptersActivityVM by viewModels { vmFactory }
    //endregion Services

    /*--------------------------------*/
    // Views
    /*--------------------------------*/
    //region Views
    private lateinit var binding: ActivityChaptersBinding
    //endregion Views

    /*--------------------------------*/
    // Properties
    /*--------------------------------*/
    //region Properties
    private var book: GPBook? = null
    //endregion Properties

    /*--------------------------------*/
    // Book list
    /*--------------------------------*/
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    //endregion Variables


    /*-----------------------------------*/
    // region Lifecycle
    /*-----------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Binding
        binding = ActivityChaptersBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        // setup
        vm.importIntent(this.intent)

        // If the intent yields no book name, book stays null and setup leaves the title and list
        // untouched.
        val bookName = vm.bookName
        if (bookName != null) {
            this.book = GPBibleService.getBook(bookName)
        }
        // Cleared here so a value left by an earlier instance does not make the first onResume
        // switch books.
        updatedChapter = null

        setup()
    }


    override fun onResume() {
        super.onResume()

        //check if the selected chapter changed
        val previouslySelectedChapter = updatedChapter

        // onResume also runs right after onCreate, but updatedChapter was just cleared, so the
        // list is not built a second time.
        if (previouslySelectedChapter != null) {
            // Both the chapter's book field and the result of its get() are forced non-null, so a
            // chapter without a book throws here.
            book = previouslySelectedChapter.book!!.get()
            setup()

            // scroll to the selected position
            binding.recyclerView.scrollToPosition(book!!.chapters.indexOf(updatedChapter))
            // Cleared only after scrolling, because the scroll looks up updatedChapter itself
            // rather than the local copy.
            updatedChapter = null
        }
    }
    //endregion Lifecycle


    /*-----------------------------------*/
    // region Initialization
    /*-----------------------------------*/
    /**
     * Setup activity
     */
    private fun setup() {
        book?.let {book ->
            //setup title
            title = book.displayName

            // setup
            setupChaptersList()
        }
    }

    /**
     * Each call makes a new layout manager and adapter, replacing any set by an earlier call.
     */
    private fun  setupChaptersList()
    {
        // Book list
        viewManager = LinearLayoutManager(this)

        val adapter = ChaptersAdapter()
        // toList hands the adapter its own list, separate from the book's chapters collection.
        adapter.submitList(book!!.chapters.toList())
        // The listener gets the tapped chapter as it, and only its id reaches VersesActivity. The
        // activity starts inside the callback given to presentInterstitial, not directly on the
        // tap.
        adapter.onClickListener = {
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, VersesActivity::class.java).apply {
                    putExtra(VersesActivity.KEY_CHAPTER_ID, it.id)
                }
                startActivity(intent)
            }
        }
        viewAdapter = adapter

        binding.recyclerView.apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            this.adapter = viewAdapter

            // separator
            if (itemDecorationCount == 0)
                // Guarded by itemDecorationCount, so calling setup again on the same RecyclerView
                // does not stack a second divider.
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }
    //endregion Initialization
}
