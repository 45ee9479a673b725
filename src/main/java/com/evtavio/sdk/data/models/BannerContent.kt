package com.evtavio.sdk.data.models

/**
 * What a companion banner shows: an image to download or HTML markup.
 */
sealed class BannerContent {
    data class ImageContent(val imageUrl: String?) : BannerContent()
    data class HtmlContent(val htmlString: String) : BannerContent()
}
