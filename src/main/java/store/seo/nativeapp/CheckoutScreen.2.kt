package store.seo.nativeapp

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Picks the English or the Arabic text for the checkout screen.
private fun t(english: Boolean, ar: String, en: String): String = if (english) en else ar

// Requests a quote for the cart with the entered coupon code and moves on to the payment step.
private fun applyCouponCode(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, backend: CustomerBackend, cart: Map<Int, Int>, code: MutableState<String>, quote: MutableState<CartQuote?>, paymentStep: MutableState<Boolean>, english: Boolean) {
    busy.value = true
    // This clears an earlier error so it does not stay shown while the quote loads.
    message.value = ""
    scope.launch {
        // The code is read inside the coroutine, so the value current when it runs is the one
        // sent.
        runCatching { backend.quoteCart(cart, code.value) }.onSuccess {
            // The quote is stored before the payment step is switched on, so that step opens with
            // it set.
            quote.value = it
            paymentStep.value = true
        }.onFailure { message.value = it.message ?: t(english, "تعذر تفعيل الكوبون.", "Coupon could not be applied.") }
        busy.value = false
    }
}

// Resends the order that is still waiting in the local preferences.
private fun resumePendingOrder(scope: CoroutineScope, busy: MutableState<Boolean>, prefs: SharedPreferences, backend: CustomerBackend, onAccepted: (String) -> Unit, pending: MutableState<String>, success: MutableState<String>, english: Boolean, message: MutableState<String>) {
    busy.value = true
    scope.launch {
        runCatching { backend.resumePendingOrder(prefs, pending.value) }.onSuccess { id ->
            pending.value = ""
            success.value = id
            onAccepted(id)
        }.onFailure { message.value = it.message ?: t(english, "لم يتم إنشاء الطلب.", "Order was not created.") }
        busy.value = false
    }
}

@Composable
private fun RowScope.SavedAddressLabel(address: JSONObject, english: Boolean) {
    // A missing label falls back to the name, and a missing city gives empty text.
    Text("${if (english) "Use: " else "استخدم: "}${address.optString("label", address.optString("name"))} · ${address.optString("city")}")
}

@Composable
private fun ConfirmOrderButton(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    reviewed: OrderDraft,
    user: String,
    backend: CustomerBackend,
    approved: CartQuote,
    onAccepted: (String) -> Unit,
    english: Boolean,
    confirm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    pending: MutableState<String>,
    success: MutableState<String>
) {
    // The lambda is rebuilt only when a listed key changes. The state holders are not keys, so the
    // ones captured first stay in use.
    val onClick = remember(scope, prefs, reviewed, user, backend, approved, onAccepted, english) { { confirm(scope, confirm, busy, message, prefs, reviewed, user, backend, approved, onAccepted, pending, success, english) } }
    TextButton(onClick) { Text(if (english) "Place order" else "أرسل الطلب") }
}

private fun confirm(scope: CoroutineScope, confirm: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String>, prefs: SharedPreferences, reviewed: OrderDraft, user: String, backend: CustomerBackend, approved: CartQuote, onAccepted: (String) -> Unit, pending: MutableState<String>, success: MutableState<String>, english: Boolean) {
    // The confirmation is reset before the request starts, so it closes on success and on failure
    // alike.
    confirm.value = false
    busy.value = true
    message.value = ""
    scope.launch {
        runCatching { backend.placeOrder(prefs, reviewed, user, approved) }.onSuccess { id ->
            pending.value = ""
            success.value = id
            onAccepted(id)
        }.onFailure { message.value = it.message ?: if (english) "Order was not created." else "لم يتم إنشاء الطلب." }
        // This runs after either outcome, because runCatching turns a thrown error into the
        // failure branch.
        busy.value = false
    }
}
