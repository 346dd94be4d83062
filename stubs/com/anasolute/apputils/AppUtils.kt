// Stand-in for the maker's utility library: only the device checks that the app calls.
package com.anasolute.apputils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

object AppUtils {
    fun isTv(context: Context?): Boolean =
        (context!!.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /** The TV store's billing repository is used on a TV. */
    fun useNewBilling(context: Context?): Boolean = isTv(context)
}
