// Stand-in for androidx.recyclerview.selection's SelectionTracker (recyclerview-selection): a long-press starts the selection, taps then toggle rows.
package androidx.recyclerview.selection

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class Selection<K : Any> internal constructor(private val keys: Set<K>) : Iterable<K> by keys

class SelectionTracker<K : Any> private constructor(
    private val selectionId: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>,
) {
    /**
     * Observers here only get onSelectionChanged; the library's observer also receives
     * onItemStateChanged for each key, which this stub never calls.
     */
    abstract class SelectionObserver<K> {
        open fun onSelectionChanged() {}
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
    }

    class Builder<K : Any>(
        private val selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        private val storage: StorageStrategy<K>,
    ) {
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>) = apply { this.predicate = predicate }

        fun build() = SelectionTracker(selectionId, recyclerView, keyProvider, detailsLookup, storage, predicate)
    }

    private val keys = LinkedHashSet<K>()
    private val observers = ArrayList<SelectionObserver<K>>()
    /** Set when a gesture changed the selection: the touch is then taken from the row. */
    private var consumeTouch = false

    val selection: Selection<K>
        get() = Selection(LinkedHashSet(keys))

    init {
        // Only long-press and single tap are detected here; the library also extends a selection
        // by dragging after a long-press.
        val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                keyAt(e)?.let { consumeTouch = select(it) }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val key = keyAt(e)?.takeIf { hasSelection() } ?: return false
                consumeTouch = setSelected(key, !isSelected(key))
                return consumeTouch
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestures.onTouchEvent(e)
                return consumeTouch.also { consumeTouch = false }
            }
        })
    }

    fun addObserver(observer: SelectionObserver<K>) {
        observers += observer
    }

    fun hasSelection() = keys.isNotEmpty()

    fun isSelected(key: K?) = key in keys

    fun select(key: K) = setSelected(key, true)

    fun clearSelection(): Boolean {
        if (keys.isEmpty()) return false
        val cleared = keys.toList()
        keys.clear()
        cleared.forEach(::rebind)
        observers.toList().forEach { it.onSelectionChanged() }
        return true
    }

    fun onSaveInstanceState(state: Bundle) {
        storage.write(state, selectionId, keys)
    }

    fun onRestoreInstanceState(state: Bundle?) {
        // Restored keys go through select one by one, firing onSelectionChanged for each; the
        // library instead calls onSelectionRestored once.
        state?.let { storage.read(it, selectionId).forEach(::select) }
    }

    private fun keyAt(e: MotionEvent): K? = detailsLookup.getItemDetails(e)?.getSelectionKey()

    private fun setSelected(key: K, selected: Boolean): Boolean {
        if (selected == key in keys || !predicate.canSetStateForKey(key, selected)) return false
        if (selected) keys += key else keys -= key
        rebind(key)
        observers.toList().forEach { it.onSelectionChanged() }
        return true
    }

    /** Binds the key's row again, if it is laid out, so it shows its new state. */
    private fun rebind(key: K) {
        val position = keyProvider.getPosition(key)
        if (position != RecyclerView.NO_POSITION) recyclerView.adapter?.notifyItemChanged(position)
    }
}
