// Stand-in for androidx.recyclerview.selection.ItemKeyProvider: maps adapter positions to selection keys and back.
package androidx.recyclerview.selection

abstract class ItemKeyProvider<K : Any> protected constructor(scope: Int) {
    abstract fun getKey(position: Int): K?

    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
    }
}
