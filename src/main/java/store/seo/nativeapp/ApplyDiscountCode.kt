/*
 * Asks the backend to quote the cart with the entered code and writes a localized verdict to
 * discountResult, showing the discount in EGP when it is positive.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState

suspend fun applyDiscountCode(
    backend: CustomerBackend?,
    cart: Map<String, Int>,
    discountCode: MutableState<String>,
    english: Boolean,
    discountResult: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val quote = backend!!.quote(cart, discountCode.value)
        // Only a positive discount counts as valid; a discount of zero gives the no-discount text.
        discountResult.value = if (quote.discount > 0) {
            (localized(english, "كود صالح. قيمة الخصم: ", "Valid code. Discount: ") +
                "${quote.discount}" +
                localized(english, " ج.م", " EGP"))
        } else {
            localized(
                english,
                "لا يوجد خصم مطبق على السلة.",
                "No discount applies to this cart."
            )
        }
    } catch (_: Exception) {
        // Any exception, including one from a null backend, yields this generic message.
        discountResult.value = localized(
            english,
            "ما قدرناش نتحقق من الكود. راجع الكود والسلة أو الإنترنت.",
            "Could not verify this code. Check the code, cart or connection."
        )
    } finally {
        // Cleared on every path.
        busy.value = false
    }
}
