/*
 * Answers a single yes-or-no question about background permission for a Context.
 */
package com.evtavio.sdk.interfaces.utility

import android.content.Context

interface IPermissionUtility {
    fun hasBackgroundPermission(context: Context): Boolean
}
