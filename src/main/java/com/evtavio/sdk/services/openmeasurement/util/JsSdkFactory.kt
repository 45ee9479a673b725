/*
 * Reads the bundled OM JavaScript SDK from app assets and returns it as UTF-8 text.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context

object JsSdkFactory {
  private const val FILE_NAME = "omsdk/omsdk-v1.js"

  @Throws(Exception::class)
  fun getJsSdk(context: Context): String {
    return context.assets.open(FILE_NAME).use { inputStream ->
      String(inputStream.readBytes(), Charsets.UTF_8)
    }
 }

}
