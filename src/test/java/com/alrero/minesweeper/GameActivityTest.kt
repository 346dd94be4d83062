/*
 * Drives GameActivity under Robolectric and checks its board, dialogs, timer, limits and keys
 * through the views a player touches. Each test launches with optional WIDTH, HEIGHT and MINES
 * extras, clicks tile views by child index and reads images, text and dialogs back. Posted work
 * and timer ticks run only when the main looper is idled. Each test gets a fresh application, so
 * the daily count and the shown-main flag start empty.
 */
package com.alrero.minesweeper

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import app.grid.GameTimer
import com.otaliastudios.zoom.ZoomLayout
import iap.billing.BillingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity, as Android does, with the level extras given. */
    private fun controller(vararg extras: Pair<String, Int>): ActivityController<GameActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // setup runs create, start and resume and makes the activity visible, so listeners and the
        // first draw exist before any click.
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup()
    }

    private fun launch(vararg extras: Pair<String, Int>) = controller(*extras).get()

    private fun GameActivity.cell(index: Int) = findViewById<GridLayout>(R.id.game_board).getChildAt(index)

    /**
     * createdFromResId gives the resource a drawable came from, so images can be compared with
     * R.drawable ids.
     */
    private fun View.image() = shadowOf((this as ImageView).drawable).createdFromResId

    private fun GameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // Idling lets the work posted by the button run before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A finished game has no hidden tile, shows new-game instead of give-up and disables hints.
     * Its timer text must also stay the same over three more seconds.
     */
    private fun assertGameOver(game: GameActivity) {
        assertTrue(game.model.board.grid.flatten().none { it.value.state == Tile.TileState.HIDDEN })
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.newGameButton).visibility)
        assertEquals(View.GONE, game.findViewById<View>(R.id.giveUpButton).visibility)
        assertFalse(game.findViewById<View>(R.id.hintButton).isEnabled)
        val time = game.text(R.id.game_timer)
        idleSeconds(3)
        assertEquals(time, game.text(R.id.game_timer))
    }

    @Test
    fun startBuildsBoardAndOpensMainMenuOnce() {
        val game = launch()
        assertEquals(64, game.findViewById<GridLayout>(R.id.game_board).childCount)
        assertEquals(10, game.model.board.totalMines)
        // nextStartedActivity takes the intent off the queue. The null from the second launch
        // therefore shows that the menu opened only once across launches.
        assertEquals(MainActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    @Test
    fun firstRevealLaysMinesAndShowsTile() {
        val game = launch()
        assertFalse(game.model.board.isGenerated)
        game.cell(0).performClick()
        val tile = game.model.board.grid[0][0].value
        // The click lays exactly ten mines. The clicked tile may be one of them, so the expected
        // image depends on its final state.
        assertEquals(10, game.model.board.grid.flatten().count { it.value.isMine })
        val expected = if (tile.isMine) R.drawable.ic_mine_red else numberImageRes(tile.adjacentMines)
        assertEquals(expected, game.cell(0).image())
    }

    @Test
    fun longClickTogglesFlagAndCounter() {
        val game = launch()
        assertEquals("10", game.text(R.id.mines_counter))
        // Cell 5 starts hidden, so the long click flags it and drops the counter from 10 to 9; a
        // second long click undoes both.
        game.cell(5).performLongClick()
        assertEquals(R.drawable.ic_flag_red, game.cell(5).image())
        assertEquals("9", game.text(R.id.mines_counter))
        game.cell(5).performLongClick()
        assertEquals(R.drawable.ic_frame_square, game.cell(5).image())
        assertEquals("10", game.text(R.id.mines_counter))
    }

    @Test
    fun winAndLossEndTheGameOnce() {
        // With 0 mines every tile is empty, so one click floods the board and wins. With 64 mines
        // every tile of the default 64-tile board is a mine, so the first click loses. The second
        // click must add no event.
        for ((mines, result, title) in listOf(
            Triple(0, GameBoard.GameResult.WON, "Congratulations! You won!"),
            Triple(64, GameBoard.GameResult.LOST, "You lost :(")
        )) {
            val game = launch("MINES" to mines)
            val events = mutableListOf<GameBoard.GameEvent>()
            game.model.eventsLive.observeForever { events += it }
            game.cell(9).performClick()
            game.cell(10).performClick()
            assertEquals(listOf(result), events)
            assertGameOver(game)
            val dialog = latestAlert()
            assertEquals(title, shadowOf(dialog).title)
            assertEquals("New game", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
            assertEquals("Change level", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        }
    }

    @Test
    fun timerCountsWhilePlayingAndStopsInOnStop() {
        val controller = controller()
        val game = controller.get()
        // Two seconds read 0:02. Stopping freezes the count over five idle seconds, and resuming
        // continues from it, so one more second reads 0:03.
        idleSeconds(2)
        assertEquals("0:02", game.text(R.id.game_timer))
        controller.pause().stop()
        idleSeconds(5)
        assertEquals("0:02", game.text(R.id.game_timer))
        controller.start().resume()
        idleSeconds(1)
        assertEquals("0:03", game.text(R.id.game_timer))
        assertEquals("1:05", GameTimer.format(65))
    }

    @Test
    fun giveUpLosesAndRevealsBoard() {
        val game = launch()
        game.findViewById<View>(R.id.giveUpButton).performClick()
        // In this dialog the negative button is the one that confirms giving up.
        latestAlert().click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(GameBoard.GameResult.LOST, game.model.board.result)
        assertGameOver(game)
    }

    @Test
    fun hintRevealsSafeTileUntilLimit() {
        val game = launch()
        // The first hint reveals a tile without losing. After the menu key a second hint shows no
        // dialog, and a third raises the continue-limit alert.
        game.findViewById<View>(R.id.hintButton).performClick()
        val tiles = game.model.board.grid.flatten()
        assertTrue(tiles.any { it.value.isRevealed })
        assertFalse(game.model.board.result == GameBoard.GameResult.LOST)
        game.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        game.findViewById<View>(R.id.hintButton).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        game.findViewById<View>(R.id.hintButton).performClick()
        assertEquals(game.getString(R.string.game_limit_continue), shadowOf(latestAlert()).message)
    }

    @Test
    fun newGameRestartsSameLevel() {
        val game = launch("WIDTH" to 6, "HEIGHT" to 9, "MINES" to 7)
        // This read drops the main-menu intent from the launch, so the next read gives the
        // restart.
        shadowOf(game).nextStartedActivity
        game.findViewById<View>(R.id.newGameButton).performClick()
        val restarted = shadowOf(game).nextStartedActivity
        assertEquals(GameActivity::class.java.name, restarted.component!!.className)
        assertEquals(9, restarted.getIntExtra("HEIGHT", 0))
        assertEquals(7, restarted.getIntExtra("MINES", 0))
        assertTrue(game.isFinishing)
        // The fresh preferences end with exactly one game counted today.
        assertEquals(1, GameStats(app).gamesToday())
    }

    @Test
    fun dailyLimitWithoutPurchaseClosesGame() {
        val stats = GameStats(app)
        // Four games already counted today make every launch open the start-limit alert, whose
        // message takes the argument 3.
        repeat(4) { stats.incrementGamesToday() }
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            val game = launch()
            assertEquals(game.getString(R.string.game_limit_start, 3), shadowOf(latestAlert()).message)
            latestAlert().click(button)
            assertTrue(game.isFinishing)
        }
    }

    @Test
    fun purchaseLiftsLimits() {
        val stats = GameStats(app)
        repeat(4) { stats.incrementGamesToday() }
        // Marking the product bought in the billing preferences lifts both the start limit and the
        // hint limit checked below.
        BillingUtils.setPurchased(app, BillingUtils.getProductId(app))
        val game = launch()
        assertNull(ShadowDialog.getLatestDialog())
        repeat(4) { game.findViewById<View>(R.id.hintButton).performClick() }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeOpensMainMenu() {
        val game = launch()
        // Drops the main-menu intent from the launch so that the home button's intent is read
        // next.
        shadowOf(game).nextStartedActivity
        game.findViewById<View>(R.id.homeButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun playPauseKeyFlagsFocusedTile() {
        val game = launch()
        // createView makes tiles focusable, so requestFocus succeeds. Cell 3 is grid[0][3] in
        // row-major order.
        assertTrue(game.cell(3).requestFocus())
        game.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(game.model.board.grid[0][3].value.isFlagged)
    }

    @Test
    fun gameEndResetsZoom() {
        val game = launch("MINES" to 0)
        val engine = game.findViewById<ZoomLayout>(R.id.game_zoom).engine
        // Without animation the zoom is set at once. Winning with 0 mines on the first click must
        // bring it back to 1 within one second of looper time.
        engine.realZoomTo(2.5f, false)
        assertTrue(engine.realZoom > 1.5f)
        game.cell(0).performClick()
        idleSeconds(1)
        assertEquals(1.0f, engine.realZoom, 0.001f)
    }
}
