// Stand-in for com.google.firebase.storage.StorageException: a storage failure with its error code.
package com.google.firebase.storage

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable? = null) :
    Exception(message, cause) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
