package com.evtavio.sdk.data.models

import android.widget.ProgressBar
import android.widget.TextView

/**
 * The views showing the seconds left and the timer progress.
 */
data class CountdownConfiguration(
    val countdownText: TextView,
    val timerFill: ProgressBar
)
