/*
 * Saves the order id and user before sending, so an interrupted submission can later be resolved
 * by lookUpOrder.
 */
package store.seo.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal suspend fun submitCheckout(
    prefs: SharedPreferences,
    reviewed: OrderDraft,
    user: String?,
    backend: CustomerBackend?,
    approved: CartQuote,
    onAccepted: (Map<String, Int>) -> Unit,
    pending: MutableState<String?>,
    success: MutableState<String?>,
    english: Boolean,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val stored = prefs.edit().putString("id", reviewed.id).putString("user", user).commit()
        // A failed commit throws here, before submitOrder runs, so no order is sent without a
        // saved pending id.
        check(stored)
        pending.value = reviewed.id
        backend!!.submitOrder(reviewed, approved, user!!)
        prefs.edit().clear().commit()
        pending.value = null
        success.value = reviewed.id
        onAccepted(reviewed.quantities())
    } catch (exc: Exception) {
        message.value =
            // A definite rejection drops the pending order; anything else leaves it to be checked.
            if (
                exc is BackendFailure &&
                (exc.status in listOf(400, 401, 403, 409, 422)) &&
                exc.code != "23505"
            ) {
                // This branch runs only for a BackendFailure with one of the five listed statuses
                // and a code other than 23505.
                prefs.edit().clear().commit()
                pending.value = null
                if (exc.code in listOf("quote_changed", "price_changed")) {
                    if (english) "The total changed. Review the order again."
                    else "الإجمالي اتغير. راجع الطلب من جديد."
                } else {
                    if (english) "The order was not accepted. Check details and products."
                    else "الطلب ما اتقبلش. راجع البيانات والمنتجات."
                }
            } else {
                // Other statuses, code 23505 and non-backend exceptions keep the saved id, so the
                // user checks the order rather than resubmitting it.
                if (english) "Submission is uncertain. Use Check order, do not place another order."
                else "الإرسال غير مؤكد. اضغط تحقق من الطلب، ما تعملش طلب جديد."
            }
    } finally {
        busy.value = false
    }
}
