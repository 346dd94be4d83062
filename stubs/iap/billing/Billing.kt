// Stand-in for the app store's billing library: no store is reached here, so every purchase
// answers unpaid. Only a test's own call to BillingUtils.setPurchased marks a product bought.
package iap.billing

import android.app.Activity
import android.content.Context

class ProductDetails(val productId: String)

class PurchaseRecord

interface BillingCallback {
    fun onSkuQueryResponse(productDetails: List<ProductDetails>)
    fun onPurchaseQueryResponse(purchases: List<PurchaseRecord>)
    fun onPurchasesUpdated(responseCode: Int, purchases: List<PurchaseRecord>?)
}

object BillingUtils {
    /** The store's answer to a purchase that could not be made. */
    const val BILLING_UNAVAILABLE = 3

    private fun prefs(context: Context?) =
        context!!.getSharedPreferences("billing", Context.MODE_PRIVATE)

    fun getProductId(context: Context?): String = context!!.packageName + ".full"

    fun isPurchased(context: Context?, productId: String?): Boolean =
        prefs(context).getBoolean(productId, false)

    fun setPurchased(context: Context?, productId: String?) =
        prefs(context).edit().putBoolean(productId, true).apply()
}

class PlayBillingClient(context: Context?, productId: String, private val callback: BillingCallback) {
    fun queryProductDetails(productId: String): ProductDetails? = ProductDetails(productId)

    fun queryPurchases(productId: String?) = callback.onPurchaseQueryResponse(emptyList())

    fun launchPurchaseFlow(activity: Activity, type: String, productId: String) =
        callback.onPurchasesUpdated(BillingUtils.BILLING_UNAVAILABLE, null)

    fun destroyBillingClient() {}
}

class BillingRepository(context: Context, productIds: List<String>, private val callback: BillingCallback) {
    fun startDataSourceConnections() {}

    fun onActivityStarted() {}

    fun queryProductDetails(productId: String): ProductDetails? = ProductDetails(productId)

    fun queryPurchases(productId: String?) = callback.onPurchaseQueryResponse(emptyList())

    fun launchPurchase(productId: String) =
        callback.onPurchasesUpdated(BillingUtils.BILLING_UNAVAILABLE, null)
}
