// Stand-in for androidx.recyclerview.selection.SelectionPredicates: the predicate that lets every key be selected.
package androidx.recyclerview.selection

object SelectionPredicates {
    fun <K : Any> createSelectAnything(): SelectionTracker.SelectionPredicate<K> =
        object : SelectionTracker.SelectionPredicate<K>() {
            override fun canSetStateForKey(key: K, nextState: Boolean) = true
        }
}
