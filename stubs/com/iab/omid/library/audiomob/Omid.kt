// Stand-in for the Open Measurement SDK entry point (OMID, vendor build com.iab.omid.library.audiomob): activation.
package com.iab.omid.library.audiomob

import android.content.Context

object Omid {
    private var active = false

    fun activate(context: Context) {
        active = true
    }

    fun isActive(): Boolean = active
}
