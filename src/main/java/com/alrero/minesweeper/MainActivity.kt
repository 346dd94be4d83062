/*
 * Serves as the game's start menu: three buttons start a game at one difficulty each, a fourth
 * opens the about dialog, and the help dialog is reachable from the about dialog. TV variants of
 * each difficulty are used when AppUtils reports a TV. onCreate sets up analytics and reads the
 * cached purchase state. It then builds exactly one of two billing clients, chosen by
 * useNewBilling, and resets the daily game counter when the stored day is not today. Billing
 * callbacks update the purchased flag, and onResume queries purchases again while that flag is
 * false.
 */
package com.alrero.minesweeper

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.amplitude.api.Amplitude
import com.anasolute.apputils.AppUtils
import com.anasolute.widgets.about.AboutDialog
import com.anasolute.widgets.web.CustomWebView
import com.anasolute.widgets.web.CustomWebViewClient
import iap.billing.BillingCallback
import iap.billing.BillingRepository
import iap.billing.BillingUtils
import iap.billing.PlayBillingClient
import iap.billing.ProductDetails
import iap.billing.PurchaseRecord
import java.io.File
import org.joda.time.DateTime

class MainActivity : AppCompatActivity() {
    /**
     * Set once in onCreate; it decides whether the buttons start the TV or the normal variant of
     * each difficulty.
     */
    var isTv = false
        private set

    private var dailyCounter: DailyCounter? = null
    private var billingClient: PlayBillingClient? = null
    private var billingClientTv: BillingRepository? = null
    private var productId: String? = null
    /**
     * Seeded from BillingUtils in onCreate, then overwritten by the billing callbacks.
     */
    private var purchased = false
    /**
     * Decides which of the two billing fields is non-null, since onCreate creates only one of
     * them; queryPurchases dereferences the matching field with !!.
     */
    private var useNewBilling = false
    private var appContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val amplitude = Amplitude.getInstance()
        amplitude.initialize(this, getString(R.string.amplitude))
        amplitude.enableForegroundTracking(getApplication())
        appContext = getApplicationContext()

        isTv = AppUtils.isTv(appContext)
        dailyCounter = DailyCounter(getApplicationContext())
        val productId = BillingUtils.getProductId(appContext)
        this.productId = productId
        purchased = BillingUtils.isPurchased(appContext, productId)
        useNewBilling = AppUtils.useNewBilling(appContext)
        if (useNewBilling) {
            billingClientTv = BillingRepository(
                this, listOf(productId),
                createBillingListener()
            )
            // Only the repository path opens its connections here; the PlayBillingClient gets no
            // explicit start call in this class.
            billingClientTv!!.startDataSourceConnections()
        } else {
            billingClient = PlayBillingClient(
                appContext, productId,
                createBillingListener()
            )
        }
        // Must follow the creation of dailyCounter so the stored day can be compared with today.
        updateDailyState()

        val easyButton = findViewById<Button>(R.id.b)
        easyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startGame(
                    if (isTv) Difficulty.EASY_TV else Difficulty.EASY
                )
            }
        })

        val mediumButton = findViewById<Button>(R.id.j)
        mediumButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startGame(
                    if (isTv) Difficulty.MEDIUM_TV else Difficulty.MEDIUM
                )
            }
        })
        val hardButton = findViewById<Button>(R.id.g)
        hardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startGame(
                    if (isTv) Difficulty.HARD_TV else Difficulty.HARD
                )
            }
        })

        val aboutButton = findViewById<Button>(R.id.a)
        aboutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showAboutDialogTracked()
            }
        })

        // Gives D-pad or remote input a starting point on the menu.
        easyButton.requestFocus()
    }

    override fun onDestroy() {
        if (billingClient != null) {
            billingClient!!.destroyBillingClient()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Each resume triggers a purchase query, including the first one after onCreate, until the
        // product is known to be owned.
        if (!purchased) {
            queryPurchases()
        }
    }

    override fun onStart() {
        super.onStart()
        if (billingClientTv != null) {
            billingClientTv!!.onActivityStarted()
        }
    }

    /**
     * Midnight of the current day in the default time zone, in epoch millis; DailyCounter stores
     * it as its day key.
     */
    val startOfDayMillis: Long
        get() = DateTime().withTimeAtStartOfDay().millis

    /**
     * GameActivity must read the extras under these same keys; each launch also bumps the daily
     * counter before the activity starts.
     */
    private fun startGame(difficulty: Difficulty) {
        val launchGame = Intent(this@MainActivity, GameActivity::class.java)
        launchGame.putExtra("MINES", difficulty.mines)
        launchGame.putExtra("WIDTH", difficulty.width)
        launchGame.putExtra("HEIGHT", difficulty.height)
        dailyCounter!!.increment()
        startActivity(launchGame)
    }

    /**
     * Logs the analytics event, then shows the same dialog as the untracked showAboutDialog.
     */
    fun showAboutDialogTracked() {
        Amplitude.getInstance().logEvent("OnStartAboutDialog")
        showAboutDialog()
    }

    fun showAboutDialog() {
        AboutDialog.showAboutDialog(
            this,
            this.getString(R.string.app_name),
            "Example Studio",
            "com.example.minesweeper",
            this.getString(R.string.developer_apps),
            R.drawable.app_logo,
            AppUtils.useNewBilling(this),
            false,
            null,
            null,
            createHelpClickListener()
        )
    }

    private fun createHelpClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View?) {
                showHelpDialog(this@MainActivity)
            }
        }
    }

    /**
     * If the saved day is yesterday's midnight and today's differs, the counter stores the new day
     * and resets, so counts build up per calendar day. This runs only from onCreate, so a day
     * change while the activity stays alive waits until the activity is recreated.
     */
    private fun updateDailyState() {
        if (dailyCounter == null || dailyCounter!!.savedDay() != startOfDayMillis) {
            if (dailyCounter != null) {
                dailyCounter!!.updateDay(startOfDayMillis)
            }
            if (dailyCounter != null) {
                dailyCounter!!.reset()
            }
        }
    }

    /**
     * Relies on onCreate having set the field that matches useNewBilling; the other one stays
     * null.
     */
    private fun queryPurchases() {
        if (useNewBilling) {
            billingClientTv!!.queryPurchases(productId)
        } else {
            billingClient!!.queryPurchases(productId)
        }
    }

    /**
     * A listener of this shape is passed to whichever billing client onCreate builds.
     */
    fun createBillingListener(): BillingCallback {
        return object : BillingCallback {
            override fun onSkuQueryResponse(productDetails: List<ProductDetails>) {
            }

            override fun onPurchaseQueryResponse(purchases: List<PurchaseRecord>) {
                // Reads the flag back from BillingUtils rather than scanning the returned list.
                purchased = BillingUtils.isPurchased(appContext, productId)
            }

            override fun onPurchasesUpdated(responseCode: Int, purchases: List<PurchaseRecord>?) {
                // 0 = OK, 7 = item already owned
                if ((responseCode == 0 || responseCode == 7) && purchases != null) {
                    Amplitude.getInstance().logEvent("IAP_Purchased")
                    purchased = true
                } else {
                    purchased = false
                }
            }
        }
    }

    companion object {
        fun goToMainScreen(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        fun showHelpDialog(context: Context) {
            val dialogLayout: View = View.inflate(context, R.layout.dialog_help, null)
            val dialogOkButton: Button = dialogLayout.findViewById(R.id.ok_button)
            val scrollView: ScrollView = dialogLayout.findViewById(R.id.help_scroll_view)
            val helpWebView: CustomWebView = dialogLayout.findViewById(R.id.help_web_view)
            val webSettings: WebSettings = helpWebView.getSettings()
            webSettings.setLoadsImagesAutomatically(true)
            helpWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
            helpWebView.loadUrl("file:///android_asset" + File.separator + "minehelpinstructions.html")
            helpWebView.setWebViewClient(HelpWebViewClient(helpWebView))
            val helpDialog = Dialog(
                context,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen
            )
            helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            helpDialog.setContentView(dialogLayout)
            dialogOkButton.setOnClickListener(DismissClickListener(helpDialog))
            // Focus starts on the scroll view; HelpWebViewClient moves it to the web view once the
            // page has loaded.
            scrollView.requestFocus()
            helpDialog.show()
        }

        class HelpWebViewClient(private val webView: CustomWebView) : CustomWebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webView.requestFocus()
            }
        }

        class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.cancel()
            }
        }
    }
}
