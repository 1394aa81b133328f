package store.seo.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray

// Body of the customer checkout review: the scrollable column with the buyer's
// details, the items, and the totals.
@Composable
private fun CheckoutContent(
    draft: OrderDraft,
    items: JSONArray,
    quote: CartQuote,
    english: Boolean
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("${draft.name} · ${draft.phone}")
        // The Arabic comma joins the address parts in both languages.
        Text(
            listOf(draft.governorate, draft.city, draft.address).joinToString("، ")
        )
        // getJSONObject, getString and getInt throw JSONException when an entry lacks "name" or
        // "qty" or holds the wrong type, so one bad item stops the whole screen.
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            Text("${item.getString("name")} × ${item.getInt("qty")}")
        }
        Text(
            customerCheckoutT(english, "قبل الخصم: ", "Subtotal: ") +
                quote.subtotal
        )
        // One line shows both reductions: quote.discount plus quote.campaignDiscount.
        Text(
            customerCheckoutT(english, "الخصم: ", "Discount: ") +
                (quote.discount + quote.campaignDiscount)
        )
        // The label says delivery is not in quote.total.
        Text(
            customerCheckoutT(
                english,
                "إجمالي المنتجات بدون التوصيل: ",
                "Items total excluding delivery: "
            ) + quote.total +
                customerCheckoutT(
                    english,
                    " ج.م، عند الاستلام",
                    " EGP, cash on delivery"
                )
        )
        Text(draft.notes)
    }
}
