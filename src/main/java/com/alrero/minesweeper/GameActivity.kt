/*
 * Runs one minesweeper game screen and limits free play for users who have not bought the in-app
 * product. In onCreate the activity reads the board size from the intent, sets up one of two
 * billing paths, starts a one-second timer and gets a GameViewModel whose LiveData streams drive
 * the mine counter and the end-of-game dialog. The flags gameStarted, resultShown and purchased
 * are shared between the observers, the dialogs and the billing callback. They decide whether the
 * timer runs, whether a result dialog may appear, and whether the daily game limit and the hint
 * limit apply.
 */
package com.alrero.minesweeper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.amplitude.api.Amplitude
import com.anasolute.apputils.AppUtils
import com.anasolute.widgets.SweetAlert.SweetAlert
import com.otaliastudios.zoom.ZoomLayout
import iap.billing.BillingCallback
import iap.billing.BillingRepository
import iap.billing.BillingUtils
import iap.billing.PlayBillingClient
import iap.billing.ProductDetails
import iap.billing.PurchaseRecord
import app.grid.GameTimer
import app.grid.NotificationBuilder

class GameActivity : AppCompatActivity() {

    /**
     * Only one of billingClient and billingRepository is ever created in onCreate, chosen by
     * useNewBilling, so the other stays null for the life of the activity.
     */
    private var billingClient: PlayBillingClient? = null
    private var billingRepository: BillingRepository? = null
    private var productDetails: ProductDetails? = null
    /**
     * Starts from BillingUtils in onCreate and is later overwritten by the billing callback; while
     * true, neither the daily game limit nor the hint limit applies.
     */
    private var purchased: Boolean = false
    private lateinit var appContext: Context
    private lateinit var gameStats: GameStats
    private lateinit var productId: String
    private var useNewBilling: Boolean = false


    /**
     * Incremented once per hint given in useHint and reported in the win dialog.
     */
    private var hintsUsed: Int = 0
    /**
     * Once true, the eventsLive observer no longer opens a result dialog or stops the timer again;
     * set by both the give-up path and that observer.
     */
    var resultShown = false
    var gameStarted = false
    /**
     * Placeholder until onCreate replaces it with a value derived from the board's mine total.
     */
    private var hintLimit = 3
    /**
     * Kept within 1.0 to 1.5 by resetZoom before it is applied to the zoom layout.
     */
    var zoomLevel = 1.0f
    /**
     * Counts timer ticks; with a 1000 ms interval each tick is treated as one second for the
     * display and the win message.
     */
    var elapsedSeconds: Int = 0



    lateinit var model: GameViewModel


    /**
     * Default to the easy level and are overwritten in onCreate from the intent extras before the
     * view model is built.
     */
    private var boardWidth = Difficulty.EASY.width
    private var boardHeight = Difficulty.EASY.height
    private var mineCount = Difficulty.EASY.mines



    val timer = GameTimer(1000L)

    /**
     * Mode 0 blocks starting a game, so cancelling or pressing back closes the activity; any other
     * mode only blocks a hint, so those actions just close the dialog.
     */
    private fun showLimitDialog(mode: Int) {
        SweetAlert(this, 3).apply {
            setTitleText(getString(R.string.game_limit_title))
            setContentText(if (mode == 0)
                getString(R.string.game_limit_start, MAX_FREE_ATTEMPTS)
            else
                getString(R.string.game_limit_continue))
            setCancelText(getString(R.string.cancel))
            setCancelClickListener { dialog ->
                dialog.dismissAlert()
                if (mode == 0) finish()
            }
            setConfirmText(getString(R.string.purchase))
            setConfirmClickListener { dialog ->
                dialog.dismissAlert()
                startPurchase(mode)
            }
            setCanceledOnTouchOutside(false)
            // Returns false so the key event is not consumed here after the mode-specific action.
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    when (mode) {
                        0 -> finish()
                        else -> dismissAlert()
                    }
                }
                false
            }
        }.show()
    }

    private fun startNewGame(){
        // The count is checked before it is incremented, so a count of exactly MAX_FREE_ATTEMPTS
        // still lets one more game start.
        if (!purchased && gameStats.gamesToday() > MAX_FREE_ATTEMPTS) {
            showLimitDialog(0)
        } else {
            gameStats.incrementGamesToday()
            restart()
        }
    }



    /**
     * The cancel button carries the give-up action and the confirm button only closes the dialog.
     * Giving up marks the board LOST, reveals it, stops the timer and sets resultShown so the
     * result dialog from eventsLive is not shown.
     */
    private fun showGiveUpDialog() {
        SweetAlert(this, 3).apply {
            setTitleText(getString(R.string.game_give_up_title))
            setContentText(getString(R.string.game_give_up_message))
            setCancelText(getString(R.string.game_give_up_confirm))
            setCancelClickListener { dialog ->
                dialog.dismissAlert()
                model.board.setResult(GameBoard.GameResult.LOST)
                showGameOverState()
                timer.stop()
                resultShown = true
            }
            setConfirmText(getString(R.string.cancel))
            setConfirmClickListener { dialog -> dialog.dismissAlert() }
        }.show()
    }

    /**
     * With no product details loaded nothing can be bought; in mode 0 the activity then closes
     * because the limit still blocks play.
     */
    private fun startPurchase(mode: Int) {
        Amplitude.getInstance().logEvent("IAP_Started")
        if (productDetails != null) {
            if (useNewBilling) {
                billingRepository?.launchPurchase(productId)
            } else {
                // in-app product type
                billingClient?.launchPurchaseFlow(this, "inapp", productId)
            }
        } else if (mode == 0) {
            finish()
        }
    }

    /**
     * Relies on onCreate having created the client that matches useNewBilling; the other one is
     * null and the non-null assertion would throw.
     */
    private fun loadProductDetails() {
        productDetails = if (useNewBilling) {
            billingRepository!!.queryProductDetails(productId)
        } else {
            billingClient!!.queryProductDetails(productId)
        }
    }


    /**
     * Only WON and LOST get a dialog: a win sets two stars on the builder and a loss sets one, and
     * both offer a new game or leaving the screen.
     */
    private fun showResultDialog(result: GameBoard.GameResult) {
        val builder = NotificationBuilder(this)


        val title = when (result) {
            GameBoard.GameResult.WON -> "Congratulations! You won!"
            GameBoard.GameResult.LOST -> "You lost :("
            else -> "You... huh"
        }
        val content = when (result) {
            GameBoard.GameResult.WON -> "You could discover ${model.board.totalMines} mines in just " +
                "${GameTimer.format(elapsedSeconds)} mins. You used $hintsUsed hint(s)!"
            GameBoard.GameResult.LOST -> "You failed to find ${model.board.minesRemaining()} mines! " +
                "You could have used hints to get clue when stuck!"
            else -> "Don't know what happened there!!! Lets play a new game!"
        }

        when (result) {
            GameBoard.GameResult.WON, GameBoard.GameResult.LOST -> {
                builder.setStars(if (result == GameBoard.GameResult.WON) 2 else 1)
                SweetAlert(this, 2).apply {
                    setTitleText(title)
                    setContentText(content)
                    setConfirmText("New game")
                    setConfirmClickListener { dialog ->
                        dialog.dismissAlert()
                        Amplitude.getInstance().logEvent("OnCongratsGameReplay")
                        startNewGame()
                    }
                    // Closes this activity without dismissing the dialog first.
                    setCancelText("Change level")
                    setCancelClickListener {
                        finish()
                    }
                }.show()
            }
            else -> TODO()
        }
    }


    /**
     * Does nothing until gameStarted is true. Generating the board first lets a hint work before
     * the first tile is opened; after the safe tile is revealed the grid is redrawn and the model
     * refreshed so the LiveData observers update.
     */
    fun useHint() {
        if (gameStarted) {
            if (!purchased && hintsUsed >= hintLimit) {
                showLimitDialog(1)
            } else {
                hintsUsed++
                // Generate the board if it does not exist yet
                if (!model.board.isGenerated) {
                    model.board.generate()
                }
                model.board.revealSafeTile()
                findViewById<GridLayout>(R.id.game_board).updateBoard(model.board)
                model.refresh()
            }
        }
    }
    /**
     * Reveals every tile, redraws the grid and swaps the give-up button for the new-game button,
     * disabling hints for the finished board.
     */
    fun showGameOverState() {
        gameStarted = true

        model.board.revealAll()
        findViewById<GridLayout>(R.id.game_board).updateBoard(model.board)
        model.refresh()
        // Disable gameplay buttons
        findViewById<ImageButton>(R.id.newGameButton).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.giveUpButton).visibility = View.GONE
        findViewById<ImageButton>(R.id.hintButton).isEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_board)

        // Builds a fallback intent carrying the easy level's extras when the activity was started
        // without one.
        if (intent == null) {
            setIntent(Intent(this, GameActivity::class.java))
            intent.putExtra(BOARD_WIDTH_EXTRA, Difficulty.EASY.width)
            intent.putExtra(BOARD_HEIGHT_EXTRA, Difficulty.EASY.height)
            intent.putExtra(BOARD_MINE_EXTRA, Difficulty.EASY.mines)

        }
        appContext = applicationContext
        gameStats = GameStats(appContext)
        productId = BillingUtils.getProductId(appContext)
        purchased = BillingUtils.isPurchased(appContext, productId)
        useNewBilling = AppUtils.useNewBilling(appContext)
        if (useNewBilling) {
            val repo = BillingRepository(appContext, listOf(productId), createBillingCallback())
            billingRepository = repo
            repo.startDataSourceConnections()
            productDetails = repo.queryProductDetails(productId)
        } else {
            val client = PlayBillingClient(appContext, productId, createBillingCallback())
            billingClient = client
            productDetails = client.queryProductDetails(productId)
        }

        // Sends the user to the main screen once, the first time this screen is opened, and
        // records that it happened.
        if (!gameStats.hasShownMain()) {
            MainActivity.goToMainScreen(this)
            gameStats.markMainShown()
        }
        // Opens the blocking dialog right away when today's free games are used up.
        if (!purchased && gameStats.gamesToday() > MAX_FREE_ATTEMPTS) {
            showLimitDialog(0)

        }
        // Used only when an extra is missing; they give an 8 by 8 board with 10 mines.
        boardWidth = intent.getIntExtra(BOARD_WIDTH_EXTRA, 8) // default width
        boardHeight = intent.getIntExtra(BOARD_HEIGHT_EXTRA, 8) // default height
        mineCount = intent.getIntExtra(BOARD_MINE_EXTRA, 10) // default mine count


        // The timer starts counting as soon as the screen opens; each tick adds one second and
        // updates the timer text.
        timer.start(object : GameTimer.TickListener {
            override fun onTick(millis: Long) {
                val time = findViewById<TextView>(R.id.game_timer)
                elapsedSeconds++
                time.text = GameTimer.format(elapsedSeconds)
            }
        })

        // ViewModelProviders returns the existing GameViewModel if one is already held for this
        // activity, and only builds a new one from the factory's dimensions otherwise.
        model = ViewModelProviders.of(
            this,
            GameViewModelFactory(boardWidth, boardHeight, mineCount)
        ).get(GameViewModel::class.java)

        // Each emitted value is the game result passed to showResultDialog; zoom is reset to 1.0
        // first so the revealed board is seen unzoomed.
        model.eventsLive.observe(this, Observer {
            if (!resultShown) {
                zoomLevel = 1.0f
                resetZoom()
                showGameOverState()
                timer.stop()
                findViewById<ImageButton>(R.id.newGameButton).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.giveUpButton).visibility = View.GONE
                showResultDialog(it)
                resultShown = true
            }
        })

        // Integer division: 10 mines give 3 hints, while boards with fewer than 3 mines give none.
        hintLimit = model.board.totalMines / 3

        // The first mine-count update marks the game as started and resumes the timer, which makes
        // the hint button usable.
        model.remainingMinesLive.observe(this, Observer {
            // on mine count change, update text
            if (!gameStarted || !resultShown) {
                timer.resume()
                gameStarted = true
            }
            // Reads the current LiveData value rather than the observer's argument to set the
            // counter text.
            findViewById<TextView>(R.id.mines_counter).text = model.remainingMinesLive.value.toString()
        })

        // The model is handed to the board grid before the first refresh so the grid can show the
        // initial state.
        findViewById<GridLayout>(R.id.game_board).addGame(model)
        model.refresh()
        findViewById<ImageButton>(R.id.giveUpButton).isEnabled = true
        findViewById<ImageButton>(R.id.giveUpButton).setOnClickListener {
            showGiveUpDialog()
        }

        findViewById<ImageButton>(R.id.hintButton).isEnabled = true
        findViewById<ImageButton>(R.id.hintButton).setOnClickListener {
            useHint()
        }
        findViewById<ImageButton>(R.id.homeButton).setOnClickListener {
            MainActivity.goToMainScreen(this)
        }
        findViewById<ImageButton>(R.id.newGameButton).setOnClickListener {
            startNewGame()
        }


        // Gives the home button initial focus so key navigation starts from it.
        findViewById<ImageButton>(R.id.homeButton).requestFocus()
    }



    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * MENU requests a hint and PLAY_PAUSE long-clicks the focused tile of the board; both are
     * reported as handled, and every other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled = false
        when (keyCode) {

            KeyEvent.KEYCODE_MENU ->
            {
                useHint()
                handled = true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
            {
                // Skipped when no tile has focus, since there is nothing to long-click.
                if (findViewById<GridLayout>(R.id.game_board).getFocusedChild() != null) {
                    findViewById<GridLayout>(R.id.game_board).getFocusedChild().performLongClick()
                }
                handled = true
            }

        }
        return if (handled) true else super.onKeyDown(keyCode, event)
    }

    /**
     * Product details are reloaded on each resume while the product is not owned, so a later
     * purchase attempt has current data. The timer resumes only mid-game, after onStop stopped it.
     */
    override fun onResume() {
        super.onResume()
        if (!purchased) {
            loadProductDetails()
        }
        if (gameStarted && !resultShown) {
            timer.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        // A no-op on the older billing path, where billingRepository is null.
        billingRepository?.onActivityStarted()
    }

    override fun onStop() {
        super.onStop()
        timer.stop()
    }

    /**
     * The same callback shape serves both billing paths and updates the purchased flag that the
     * limit checks read.
     */
    fun createBillingCallback(): BillingCallback = object : BillingCallback {
        override fun onSkuQueryResponse(skuDetails: List<ProductDetails>) {
        }

        override fun onPurchaseQueryResponse(purchasedItems: List<PurchaseRecord>) {
            // Re-reads ownership from BillingUtils instead of scanning the returned list.
            purchased = BillingUtils.isPurchased(appContext, productId)
        }

        override fun onPurchasesUpdated(responseCode: Int, purchases: List<PurchaseRecord>?) {
            // 0 = OK, 7 = item already owned
            if ((responseCode == 0 || responseCode == 7)
                && purchases != null
            ) {
                Amplitude.getInstance().logEvent("IAP_Purchased")
                purchased = true
            } else {
                // Any other response code, or a null list, clears ownership and closes the
                // activity.
                purchased = false
                finish()
            }
        }
    }

    /**
     * Clamps zoomLevel into 1.0 to 1.5 before applying it: 0.8 becomes 1.0, 2.0 becomes 1.5, and
     * 1.2 is kept. The true argument asks the zoom engine to animate the change.
     */
    fun resetZoom() {
        when {
            zoomLevel < 1.0f -> zoomLevel = 1.0f
            zoomLevel > 1.5 -> zoomLevel = 1.5f
        }
        val zoomLayout = findViewById<ZoomLayout>(R.id.game_zoom)
        zoomLayout.engine.realZoomTo(zoomLevel, true)
    }

    companion object {

        /**
         * Used both in the limit comparisons and in the text of the start-limit dialog.
         */
        private const val MAX_FREE_ATTEMPTS = 3

        /**
         * Intent extra keys that carry the board width, height and mine count into onCreate.
         */
        private const val BOARD_WIDTH_EXTRA = "WIDTH"
        private const val BOARD_HEIGHT_EXTRA = "HEIGHT"
        private const val BOARD_MINE_EXTRA = "MINES"
    }


}
