/*
 * Shows GPChapter rows through data binding, with the label text chosen per row and taps passed to
 * an optional onClickListener. Lists are diffed by chapter id. The label is computed in bind, so a
 * render function set later only affects rows bound afterwards.
 */
package com.ralvolio.haitiancreolebible.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ralvolio.haitiancreolebible.databinding.ListChapterRowBinding
import com.ralvolio.haitiancreolebible.model.GPChapter

class ChaptersAdapter: ListAdapter<GPChapter, ChaptersAdapter.ChapterViewHolder>(ChapterDiffer) {
   /**
    * Optional label builder; when null, bind falls back to its default label.
    */
   var render: ((GPChapter) -> String)? = null
   var onClickListener: ((GPChapter) -> Unit)? = null

   inner class ChapterViewHolder(private val binding: ListChapterRowBinding): RecyclerView.ViewHolder(binding.root) {
      init {
         binding.root.setOnClickListener {
            // Null until bind runs, so earlier taps are dropped.
            binding.model?.let {
               onClickListener?.invoke(it)
            }
         }
      }

      fun bind(chapter: GPChapter) {
         binding.model = chapter
         // Without render, chapter 3 is labelled "Chapit 3".
         binding.text = render?.invoke(chapter) ?: "Chapit ${chapter.number}"
         binding.executePendingBindings()
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
      val binding = ListChapterRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      return ChapterViewHolder(binding)
   }

   override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
      val chapter = getItem(position)
      holder.bind(chapter)
   }

   /**
    * Identity and content both compare only the id.
    */
   private object ChapterDiffer: DiffUtil.ItemCallback<GPChapter>() {
      override fun areItemsTheSame(oldItem: GPChapter, newItem: GPChapter): Boolean {
         return oldItem.id == newItem.id
      }

      override fun areContentsTheSame(oldItem: GPChapter, newItem: GPChapter): Boolean {
         return oldItem.id == newItem.id
      }
   }
}
