// Stand-in for Cloud Storage for Firebase (firebase-storage): the bucket is the bucket/ folder beside this class on the class path.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        fun getInstance(): FirebaseStorage =
            FirebaseApp.getInstance().service(FirebaseStorage::class.java) { FirebaseStorage() }
    }
}

class StorageReference internal constructor(val path: String) {
    fun child(pathString: String): StorageReference =
        StorageReference("$path/$pathString".split('/').filter { it.isNotEmpty() }.joinToString("/"))

    /** A local copy of the object (in the app's cache folder) or, where the bucket holds none, a StorageException. */
    val downloadUrl: Task<Uri>
        get() {
            val source = FirebaseStorage::class.java.getResourceAsStream("bucket/$path")
                ?: return Tasks.forException(StorageException(
                    StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: $path"))
            val file = File(FirebaseApp.getInstance().applicationContext.cacheDir, "firebase-storage/$path")
            try {
                file.parentFile?.mkdirs()
                // Copied beside the file and moved over it, so a player still reading an earlier
                // copy never reads a half-written one.
                val part = File.createTempFile(file.name, ".part", file.parentFile)
                source.use { input -> part.outputStream().use { input.copyTo(it) } }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: IOException) {
                return Tasks.forException(StorageException(StorageException.ERROR_UNKNOWN, "Download of $path failed", e))
            }
            return Tasks.forResult(Uri.fromFile(file))
        }
}
