/*
 * Holds one order form, with its items kept as a JSON array of objects, and turns it into a JSON
 * body for sending. valid() reads the items through quantities() and checks the text fields
 * against length limits. json() trims most text fields and joins governorate, city and address
 * into one address string.
 */
package store.seo.nativeapp

import org.json.JSONArray
import org.json.JSONObject

data class OrderDraft(
    val id: String,
    val name: String,
    val phone: String,
    val address: String,
    val governorate: String,
    val city: String,
    val notes: String,
    val code: String,
    val items: JSONArray
) {
    /**
     * Maps each item's id to its qty. A repeated id keeps only its last qty, and a missing key or
     * a non-object element throws JSONException.
     */
    fun quantities(): Map<String, Int> = (0 until items.length()).associate { index ->
        val item = items.getJSONObject(index)
        item.getString("id") to item.getInt("qty")
    }
    // Duplicate item ids collapse in quantities(), so a size mismatch rejects the draft.
    fun valid(): Boolean = id.matches(Regex("SEO-[A-Za-z0-9-]+")) &&
        name.trim().length in 2..120 &&
        phone.trim().length in 8..30 &&
        address.trim().length in 4..500 &&
        governorate.isNotBlank() &&
        city.trim().length in 2..100 &&
        items.length() in 1..100 &&
        quantities().size == items.length() &&
        governorate.length <= 100 &&
        code.length <= 50 &&
        notes.length <= 2000 &&
        quantities().values.all { it in 1..99 }
    /**
     * A blank discount code becomes null, and org.json's put removes the key for a null value, so
     * discount_code is then left out.
     */
    fun json(userId: String, total: Double): JSONObject = JSONObject()
        .put("id", id)
        .put("user_id", userId)
        .put("customer_name", name.trim())
        .put("phone", phone.trim())
        .put("address", listOf(governorate, city, address).joinToString("، "))
        .put("governorate", governorate)
        .put("city", city.trim())
        .put("notes", notes.trim())
        .put("items", items)
        .put("total", total)
        .put("discount_code", code.trim().ifEmpty { null })
        .put("payment", "عند الاستلام")
}
