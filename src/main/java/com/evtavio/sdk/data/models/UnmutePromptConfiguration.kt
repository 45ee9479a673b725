/*
 * Holds the four views of an unmute prompt: the container, its text and two buttons.
 */
package com.evtavio.sdk.data.models

import android.view.View
import android.widget.TextView

data class UnmutePromptConfiguration(
    val unmutePrompt: View,
    val promptText: TextView,
    val raiseVolumeButton: View,
    val stopAdButton: View
)
