/*
 * Shows GPBook rows in a RecyclerView through data binding and reports taps to an optional
 * onClickListener. Submitted lists are diffed by BookDiffer. Each holder reads the tapped book
 * back from its binding, so a click reports the book currently bound to that row.
 */
package com.ralvolio.haitiancreolebible.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ralvolio.haitiancreolebible.databinding.ListBookRowBinding
import com.ralvolio.haitiancreolebible.model.GPBook

class BooksAdapter: ListAdapter<GPBook, BooksAdapter.BooksViewHolder>(BookDiffer) {
   var onClickListener: ((GPBook) -> Unit)? = null

   inner class BooksViewHolder(private val binding: ListBookRowBinding): RecyclerView.ViewHolder(binding.root) {
      init {
         binding.root.setOnClickListener {
            // Null before the first bind, in which case the tap is ignored.
            binding.model?.let {
               onClickListener?.invoke(it)
            }
         }
      }

      fun bind(book: GPBook) {
         binding.model = book
         binding.executePendingBindings()
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BooksViewHolder {
      val binding = ListBookRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      return BooksViewHolder(binding)
   }

   override fun onBindViewHolder(holder: BooksViewHolder, position: Int) {
      val book = getItem(position)
      holder.bind(book)
   }

   /**
    * Both identity and content are judged by name alone, so two books with equal names count as
    * the same, unchanged item.
    */
   private object BookDiffer: DiffUtil.ItemCallback<GPBook>() {
      override fun areItemsTheSame(oldItem: GPBook, newItem: GPBook): Boolean {
         return oldItem.name == newItem.name
      }

      override fun areContentsTheSame(oldItem: GPBook, newItem: GPBook): Boolean {
         return oldItem.name == newItem.name
      }
   }
}
