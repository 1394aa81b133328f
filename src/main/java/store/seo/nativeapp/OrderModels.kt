/*
 * Makes order ids and writes org.json values as canonical text.
 */
package store.seo.nativeapp

import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The id is SEO-, then the Cairo calendar date as eight digits, a hyphen, and 12 uppercase hex
 * characters from a random UUID, which matches the pattern OrderDraft.valid() checks.
 */
fun newOrderId(): String {
    val date = LocalDate.now(ZoneId.of("Africa/Cairo")).toString().replace("-", "")
    val random = UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.ROOT)
    return "SEO-$date-$random"
}

// Serializes JSON with object keys sorted, so equal values always give the same text.
fun canonicalQuoteJson(value: Any?): String = when (value) {
    // Kotlin null and JSONObject.NULL both print as null, and numbers and booleans fall through to
    // toString().
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
        JSONObject.quote(it) + ":" + canonicalQuoteJson(value.get(it))
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalQuoteJson(value.get(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
