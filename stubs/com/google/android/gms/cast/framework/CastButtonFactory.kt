// Stand-in for com.google.android.gms.cast.framework.CastButtonFactory: the media-route menu item connects to the stand-in cast device, or disconnects.
package com.google.android.gms.cast.framework

import android.content.Context
import android.view.Menu

object CastButtonFactory {
    fun setUpMediaRouteButton(context: Context, menu: Menu, menuResourceId: Int) {
        val item = requireNotNull(menu.findItem(menuResourceId)) { "menu has no item $menuResourceId" }
        val sessionManager = CastContext.getSharedInstance(context).sessionManager
        item.isVisible = true
        item.setOnMenuItemClickListener {
            sessionManager.toggleSession()
            true
        }
    }
}
