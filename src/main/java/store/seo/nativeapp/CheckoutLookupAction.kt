/*
 * Resolves an order whose submission outcome was uncertain. It first requires the saved user to
 * match the backend session, then asks the backend for the pending id. If the order is found, it
 * clears the saved record, marks the order successful and hands its item quantities to onAccepted.
 * Otherwise it only sets a message and keeps the pending state.
 */
package store.seo.nativeapp

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import org.json.JSONArray

internal suspend fun lookUpOrder(
    prefs: SharedPreferences,
    backend: CustomerBackend,
    onAccepted: (Map<String, Int>) -> Unit,
    pending: MutableState<String?>,
    success: MutableState<String?>,
    english: Boolean,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // A mismatched user, or a null pending id on the next line, throws and ends up at the
        // generic failure message below.
        check(prefs.getString("user", null) == backend.session?.userId)
        val found = backend.findOrder(pending.value!!)
        if (found != null) {
            val foundId = found.getString("id")
            prefs.edit().clear().commit()
            pending.value = null
            success.value = foundId
            val rows = found.optJSONArray("items") ?: JSONArray()
            val accepted = linkedMapOf<String, Int>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                accepted[row.getString("id")] = row.getInt("qty")
            }
            onAccepted(accepted)
        } else {
            message.value =
                if (english) "The order is not visible yet. Wait and check again, or send its number to customer service. Do not place another order until confirmed."
                else "الطلب مش ظاهر لحد دلوقتي. انتظر وحقق تاني أو ابعت رقمه لخدمة العملاء. ما تعملش طلب جديد لحد ما تتأكد."
        }
    } catch (_: Exception) {
        message.value =
            if (english) "Could not check. Retry this check before placing another order."
            else "تعذر التأكد. جرب التحقق تاني قبل أي طلب جديد."
    } finally {
        busy.value = false
    }
}
