package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context

object JsSdkFactory {
  private const val FILE_NAME = "omsdk/omsdk-v1.js"

  @Throws(Exception::class)
  fun getJsSdk(context: Context): String {
    return context.assets.open(FILE_NAME).use { inputStream ->
      val buffer = inputStream.readBytes()
      String(buffer, Charsets.UTF_8)
    }
 }

}
