/*
 * Each download runs as a coroutine on the main dispatcher and decodes the bytes into a Bitmap. On
 * success it sets the Bitmap on the view and calls onSuccess. On failure it records an error,
 * shows the fallback and calls onFailure.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.evtavio.sdk.data.network.ImageDownloadService
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Downloads banner images into image views; a failed download shows the fallback drawable.
 */
internal class ImageLoader(
    context: Context,
    private val errorHandler: ErrorHandler
) {
    private val imageDownloadService = ImageDownloadService()
    /**
     * SupervisorJob keeps one failed download from cancelling the others in the scope; Main lets
     * the results touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun downloadImage(
        imageUrl: String,
        imageView: ImageView,
        fallbackDrawable: Int,
        onFailure: () -> Unit,
        onSuccess: () -> Unit
    ) {
        scope.launch {
            // A null download result and undecodable bytes both leave bitmap null.
            val bitmap = imageDownloadService.downloadImage(imageUrl)
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap == null) {
                errorHandler.recordError(UnknownError(message = "ImageLoader: failed to load image: $imageUrl"))
                imageView.setImageResource(fallbackDrawable)
                onFailure()
            } else {
                imageView.setImageBitmap(bitmap)
                onSuccess()
            }
        }
    }

    // Downloads still running deliver nothing afterwards.
    fun cancelPendingOperations() {
        // Cancels only the child coroutines, so the scope still accepts later downloads.
        scope.coroutineContext.cancelChildren()
    }
}
