/*
 * Parses a pricing quote from JSON, rejecting any quote with negative, non-finite or unbalanced
 * amounts.
 */
package store.seo.nativeapp

import org.json.JSONObject
import kotlin.math.abs

data class CartQuote(
    val subtotal: Double,
    val discount: Double,
    val total: Double,
    val campaignDiscount: Double = 0.0,
    val revision: String = "",
    val snapshot: String = ""
) {
    companion object {
        fun parse(j: JSONObject): CartQuote {
            // A missing required amount makes getDouble throw.
            val quote = CartQuote(
                j.getDouble("subtotal"),
                j.getDouble("discount"),
                j.getDouble("total"),
                j.optDouble("campaign_discount", 0.0),
                j.optString("pricing_revision"),
                if (j.optString("pricing_revision").isNotBlank()) canonicalQuoteJson(j) else ""
            )
            val finite = listOf(
                quote.subtotal,
                quote.discount,
                quote.total,
                quote.campaignDiscount
            ).all { it.isFinite() && it >= 0 }
            // Subtotal less both discounts must equal total within 0.011: 100 - 10 - 5 passes
            // against 85.005 but fails against 85.02; otherwise IllegalArgumentException.
            require(
                finite &&
                    abs(
                        quote.subtotal - quote.discount - quote.campaignDiscount - quote.total
                    ) < 0.011
            )
            return quote
        }
    }
}
