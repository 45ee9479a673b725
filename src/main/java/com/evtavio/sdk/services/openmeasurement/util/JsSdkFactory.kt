package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context

object JsSdkFactory {
  private const val FILE_NAME = "omsdk/omsdk-v1.js"

  @Throws(Exception::class)
  fun getJsSdk(context: Context): String {
    return context.assets.open(FILE_NAME).use { inputStream ->
      val buffer = ByteArray(inputStream.available())
      // A single read sized by available(); the returned count bounds the string so a short read
      // adds no trailing zero bytes.
      val read = inputStream.read(buffer)
      String(buffer, 0, read, Charsets.UTF_8)
    }
 }

}
