/*
 * Robolectric tests of MainActivity. Each level button, under the matching UI mode, starts
 * GameActivity with that level's WIDTH, HEIGHT and MINES and counts one game. The tests also check
 * that the about and help dialogs show and close, and that opening the menu on a new day rolls the
 * daily counter over.
 */
package com.alrero.minesweeper

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.webkit.WebView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun levelButtonsStartGameAndCountIt() {
        for ((tv, button, level) in listOf(
            Triple(false, R.id.b, Difficulty.EASY),
            Triple(false, R.id.g, Difficulty.HARD),
            Triple(true, R.id.j, Difficulty.MEDIUM_TV)
        )) {
            // The UI mode type is set before each launch, and AppUtils.isTv reads this same value
            // to tell a TV.
            val uiMode = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            shadowOf(uiMode).setCurrentModeType(
                if (tv) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL
            )
            val menu = launch()
            // The count is read just before the click, so the check holds whatever earlier passes
            // of the loop added.
            val before = DailyCounter(app).count()
            menu.findViewById<View>(button).performClick()
            val started = shadowOf(menu).nextStartedActivity
            assertEquals(GameActivity::class.java.name, started.component!!.className)
            assertEquals(level.width, started.getIntExtra("WIDTH", 0))
            assertEquals(level.height, started.getIntExtra("HEIGHT", 0))
            assertEquals(level.mines, started.getIntExtra("MINES", 0))
            assertEquals(before + 1, DailyCounter(app).count())
        }
    }

    @Test
    fun aboutDialogShowsAppAndOpensHelp() {
        launch().findViewById<View>(R.id.a).performClick()
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.app_name), shadowOf(about).title)
        assertEquals("Example Studio", shadowOf(about).message)
        assertEquals(R.drawable.app_logo, shadowOf(about).iconId)
        // The neutral button runs the help listener, which opens the help dialog with its WebView.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.help_web_view))
    }

    @Test
    fun helpDialogLoadsInstructionsAndCloses() {
        MainActivity.showHelpDialog(launch())
        val help = ShadowDialog.getLatestDialog()
        val web = help.findViewById<WebView>(R.id.help_web_view)
        // lastLoadedUrl records the URL given to loadUrl, here an asset bundled with the app.
        assertEquals("file:///android_asset/minehelpinstructions.html", shadowOf(web).lastLoadedUrl)
        help.findViewById<View>(R.id.ok_button).performClick()
        assertFalse(help.isShowing)
    }

    @Test
    fun newDayStartsCountAgain() {
        val counter = DailyCounter(app)
        // The day stamp is set to the start of yesterday before counting. Launching the menu alone
        // must then zero the count and save the start of today.
        counter.updateDay(DateTime().minusDays(1).withTimeAtStartOfDay().millis)
        repeat(5) { counter.increment() }
        launch()
        assertEquals(0, counter.count())
        assertEquals(DateTime().withTimeAtStartOfDay().millis, counter.savedDay())
    }
}
