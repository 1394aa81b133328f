package store.seo.nativeapp

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import store.seo.push.PushProviderClient

/** The row id of a device token: its SHA-256 in hex, so the token itself never goes into a filter. */
fun pushTokenId(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

/** This device's offer notifications: the push provider's token, registered with the backend. */
object NativePush {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("seo-native-push", Context.MODE_PRIVATE)

    fun configured(context: Context): Boolean = PushProviderClient.configured(context)

    suspend fun enable(context: Context, backend: CustomerBackend) {
        val token = PushProviderClient(context).token()
        backend.registerNativePush(token)
        prefs(context).edit().putString("token", token).putBoolean("enabled", true).commit()
    }

    /** Turns the flag off first, so a failed removal still leaves notifications off here. */
    suspend fun disable(context: Context, backend: CustomerBackend?) {
        val prefs = prefs(context)
        prefs.edit().putBoolean("enabled", false).commit()
        val token = prefs.getString("token", null) ?: return
        backend!!.removeNativePush(token)
        prefs.edit().remove("token").commit()
    }
}
