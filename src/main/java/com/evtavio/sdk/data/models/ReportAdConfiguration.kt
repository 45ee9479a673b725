package com.evtavio.sdk.data.models

import android.widget.Button
import android.widget.ImageView

/**
 * The report-ad views; both are needed for the info icon to reveal the report button.
 */
data class ReportAdConfiguration(
    val infoIcon: ImageView?,
    val reportAdButton: Button?
)
