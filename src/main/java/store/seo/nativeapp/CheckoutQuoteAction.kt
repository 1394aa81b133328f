/*
 * Fetches a quote for the cart and discount code, and opens the payment step only when that
 * succeeds. A failure leaves the previous quote and step unchanged and just sets a message.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState

internal suspend fun refreshQuote(
    backend: CustomerBackend,
    cart: Map<String, Int>,
    code: MutableState<String>,
    quote: MutableState<CartQuote?>,
    paymentStep: MutableState<Boolean>,
    english: Boolean,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        quote.value = backend.quote(cart, code.value)
        paymentStep.value = true
    } catch (_: Exception) {
        message.value =
            if (english) "Total could not be verified. Check products, discount code or connection."
            else "الإجمالي ما اتأكدش. راجع المنتجات والكود أو الإنترنت."
    } finally {
        busy.value = false
    }
}
