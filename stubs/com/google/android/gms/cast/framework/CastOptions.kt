// Stand-in for the Cast options types (play-services-cast-framework): CastOptions, OptionsProvider, SessionProvider.
package com.google.android.gms.cast.framework

import android.content.Context

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""

        fun setReceiverApplicationId(receiverApplicationId: String) = apply { this.receiverApplicationId = receiverApplicationId }
        fun build() = CastOptions(receiverApplicationId)
    }
}

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    /**
     * CastContext here never calls this, while the framework does.
     */
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider
