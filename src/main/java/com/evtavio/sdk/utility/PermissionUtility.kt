package com.evtavio.sdk.utility

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.evtavio.sdk.interfaces.utility.IPermissionUtility

internal class PermissionUtility() : IPermissionUtility {
    /**
     * FOREGROUND_SERVICE is granted at install time, so declaring it in the app's manifest is what
     * counts.
     */
    override fun hasBackgroundPermission(context: Context): Boolean {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        return packageInfo.requestedPermissions?.contains(Manifest.permission.FOREGROUND_SERVICE) == true
    }
}
