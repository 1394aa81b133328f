/*
 * Holds a customer's tokens and identity, builds one from an auth answer, and keeps it across
 * restarts in SharedPreferences under five keys that load reads back.
 */
package store.seo.nativeapp

import android.content.SharedPreferences
import org.json.JSONObject

/** expiresAt is in epoch milliseconds. */
data class CustomerSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String
) {
    companion object {
        /** The session in an auth answer; null when it has none, as a signup awaiting email confirmation. */
        fun response(j: JSONObject): CustomerSession? {
            // An answer with a missing or empty access_token gives null; once one is present, a
            // missing user, refresh_token or expires_in throws a JSONException.
            if (j.optString("access_token").isEmpty()) return null
            val user = j.getJSONObject("user")
            // expires_in is taken as seconds: an answer of 3600 received at time t stores t +
            // 3,600,000 ms.
            return CustomerSession(
                j.getString("access_token"),
                j.getString("refresh_token"),
                System.currentTimeMillis() + j.getLong("expires_in") * 1000,
                user.getString("id"),
                user.optString("email")
            )
        }
    }
}

/** Keeps the customer's session in SharedPreferences, so it survives a restart. */
class PreferencesSessionStore(private val prefs: SharedPreferences) : SessionPersistence {
    override fun load(): CustomerSession? {
        // A missing access token means no session; the other fields fall back to empty strings and
        // 0.
        val token = prefs.getString("access_token", null) ?: return null
        return CustomerSession(
            token,
            prefs.getString("refresh_token", "").orEmpty(),
            prefs.getLong("expires_at", 0),
            prefs.getString("user_id", "").orEmpty(),
            prefs.getString("email", "").orEmpty()
        )
    }

    override fun save(session: CustomerSession?) {
        if (session == null) {
            // clear() removes every key in this preferences file, and commit writes synchronously
            // before returning.
            prefs.edit().clear().commit()
            return
        }
        prefs.edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putLong("expires_at", session.expiresAt)
            .putString("user_id", session.userId)
            .putString("email", session.email)
            .commit()
    }
}
