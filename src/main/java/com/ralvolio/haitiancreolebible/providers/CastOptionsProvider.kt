/*
 * Gives the Cast framework its options when asked: a receiver application id taken from a fixed
 * string, and an empty list of extra session providers.
 */
package com.ralvolio.haitiancreolebible.providers

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> {
        return ArrayList()
    }
}
