/*
 * Lists verses, tints the listed verse numbers in the primary color, and supports selection
 * through the RecyclerView selection library. Stable ids come from each verse's number, and the
 * same ids serve as selection keys. VersesItemKeyProvider maps between keys and positions, and
 * VerseDetailsLookup finds the row under a touch. onBindViewHolder marks rows that the tracker
 * reports as selected as activated.
 */
package com.ralvolio.haitiancreolebible.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.databinding.ListVerseRowBinding
import com.ralvolio.haitiancreolebible.model.GPVerse

class VersesAdapter(var verses: Array<GPVerse>, var highlightedVerseNumbers: Array<String>?): RecyclerView.Adapter<VersesAdapter.VerseViewHolder>() {
   var onClickListener: ((GPVerse) -> Unit)? = null
   var tracker: SelectionTracker<Long>? = null

   init {
      // Needed so getItemId yields the verse-number keys that the selection tracker and
      // findViewHolderForItemId rely on.
      setHasStableIds(true)
   }

   inner class VerseViewHolder(private val binding: ListVerseRowBinding): RecyclerView.ViewHolder(binding.root) {
      init {
         binding.root.setOnClickListener {
            binding.model?.let {
               onClickListener?.invoke(it)
            }
         }
      }

      fun bind(verse: GPVerse, isActivated: Boolean = false) {
         binding.model = verse
         binding.root.isActivated = isActivated
         // Colors are reset to black first because a recycled holder may still carry a previous
         // verse's highlight.
         binding.numberText.setTextColor(Color.BLACK)
         binding.verseText.setTextColor(Color.BLACK)
         highlightedVerseNumbers?.let {
            val highlightColor = ContextCompat.getColor(binding.root.context, R.color.colorPrimary)
            // Matching is by string, so a verse numbered "3" is tinted when the array holds "3".
            if (it.contains(verse.number)) {
               binding.numberText.setTextColor(highlightColor)
               binding.verseText.setTextColor(highlightColor)
            }
         }
         binding.executePendingBindings()
      }

      fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> = object : ItemDetailsLookup.ItemDetails<Long>() {
         override fun getPosition(): Int = adapterPosition
         // The verse number, matching the key VersesItemKeyProvider hands out.
         override fun getSelectionKey(): Long? = itemId
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerseViewHolder {
      val binding = ListVerseRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      return VerseViewHolder(binding)
   }

   override fun onBindViewHolder(holder: VerseViewHolder, position: Int) {
      tracker?.let {
         holder.bind(verses[position], it.isSelected(getItemId(position)))
      } ?: run {
         holder.bind(verses[position])
      }
   }

   override fun getItemCount(): Int {
      return verses.size
   }

   override fun getItemId(position: Int): Long {
      // Verse "12" gets id 12; a number that is not a plain integer throws NumberFormatException.
      return verses[position].number.toLong()
   }

   /**
    * With SCOPE_MAPPED, keys only need mapping for rows currently laid out; getPosition returns
    * NO_POSITION for a verse whose row is not attached.
    */
   class VersesItemKeyProvider(private val recyclerView: RecyclerView) : ItemKeyProvider<Long>(SCOPE_MAPPED) {
      override fun getKey(position: Int): Long? {
         return recyclerView.adapter?.getItemId(position)
      }

      override fun getPosition(key: Long): Int {
         val viewHolder = recyclerView.findViewHolderForItemId(key)
         return viewHolder?.layoutPosition ?: RecyclerView.NO_POSITION
      }
   }

   class VerseDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
      override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
         val view = recyclerView.findChildViewUnder(event.x, event.y)
         if (view != null) {
            // The cast assumes every child comes from a VersesAdapter; a touch with no child under
            // it returns null, so the tracker ignores it.
            return (recyclerView.getChildViewHolder(view) as VersesAdapter.VerseViewHolder).getItemDetails()
         }
         return null
      }
   }
}
