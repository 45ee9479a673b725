// Stand-in for androidx.recyclerview.selection.StorageStrategy: writes selected keys into saved state and reads them back.
package androidx.recyclerview.selection

import android.os.Bundle

abstract class StorageStrategy<K : Any> {
    internal abstract fun write(state: Bundle, name: String, keys: Collection<K>)

    internal abstract fun read(state: Bundle, name: String): List<K>

    companion object {
        fun createLongStorage(): StorageStrategy<Long> = object : StorageStrategy<Long>() {
            override fun write(state: Bundle, name: String, keys: Collection<Long>) = state.putLongArray(name, keys.toLongArray())
            override fun read(state: Bundle, name: String) = state.getLongArray(name)?.toList().orEmpty()
        }
    }
}
