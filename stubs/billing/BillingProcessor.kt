// Stand-in for a store billing library (none is served here; billing is not rebuilt).
// It answers unpaid: no product is owned and a purchase request is refused with a toast.
// Only a test's own call may put a product into `owned`.
package billing

import android.app.Activity
import android.content.Context
import android.widget.Toast

class BillingProcessor(private val context: Context) {

    fun isPurchased(productId: String): Boolean = productId in owned

    fun purchase(activity: Activity, productId: String): Boolean {
        Toast.makeText(context, "Purchase unavailable: $productId", Toast.LENGTH_SHORT).show()
        return false
    }

    companion object {
        /** Products the store reports as owned; empty in the app. */
        val owned = mutableSetOf<String>()
    }
}
