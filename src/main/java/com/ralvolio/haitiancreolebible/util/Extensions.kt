/*
 * Provides View helpers that set a themed ripple background, and Int helpers that split a
 * millisecond count into hours, minutes and seconds and format it as a clock string.
 */
package com.ralvolio.haitiancreolebible.util

import android.util.TypedValue
import android.view.View

/**
 * with() makes the TypedValue the receiver, so resourceId reads the drawable that resolveAttribute
 * filled in.
 */
fun View.addRipple() = with(TypedValue()) {
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
    setBackgroundResource(resourceId)
}

fun View.addCircleRipple() = with(TypedValue()) {
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, this, true)
    setBackgroundResource(resourceId)
}

fun Int.toHoursMinsSecs(): Triple<Int, Int, Int> {
    // Integer division drops leftover milliseconds: 3725400 becomes 3725 s, which gives 1 h, 125 s
    // left, then 2 min and 5 s.
    val secsTot = this / 1000

    val hrs = secsTot / (60 * 60)

    val secsLeftMins = secsTot % (60 * 60)
    val mins: Int = secsLeftMins / 60

    val secs: Int = secsLeftMins % 60

    return Triple(hrs, mins, secs)
}

/**
 * Minutes and seconds are padded to two digits; hours are unpadded and appear only when at least
 * 1. For example, 3725400 gives "1:02:05" and 65000 gives "01:05".
 */
fun Int.toTimeFormat() : String {
    val (hrs, mins, secs) = this.toHoursMinsSecs()

    var minsString = mins.toString()
    if(minsString.length == 1)
        minsString = "0$mins"

    var secsString = secs.toString()
    if(secsString.length == 1)
        secsString = "0$secs"

    var time = minsString

    if(hrs >= 1) {
        time = "$hrs:" + time
        time += ":$secsString"
    } else
        time += ":$secsString"

    return time
}
