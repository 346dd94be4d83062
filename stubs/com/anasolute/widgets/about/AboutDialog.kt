// Stand-in for the maker's about dialog: the app's name, the developer, the logo and a Help button.
package com.anasolute.widgets.about

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

object AboutDialog {
    fun showAboutDialog(
        activity: Activity,
        appName: String,
        developer: String,
        packageName: String,
        developerApps: String,
        logoResId: Int,
        useNewBilling: Boolean,
        showRating: Boolean,
        rateClickListener: View.OnClickListener?,
        shareClickListener: View.OnClickListener?,
        helpClickListener: View.OnClickListener
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(appName)
            .setMessage(developer)
            .setIcon(logoResId)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton("Help", null)
            .show()
        val help = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        help.setOnClickListener(helpClickListener)
    }
}
