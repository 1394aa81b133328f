// Stand-in for the push provider's client, which can't be had here: it issues a random device
// token once per install and delivers nothing.
package store.seo.push

import android.content.Context
import java.util.UUID

class PushProviderClient(context: Context) {
    companion object {
        /** Whether the provider's project settings are present; the stand-in needs none. */
        fun configured(context: Context): Boolean = true
    }

    private val prefs = context.getSharedPreferences("push-provider", Context.MODE_PRIVATE)

    fun token(): String = prefs.getString("token", null)
        ?: (UUID.randomUUID().toString() + UUID.randomUUID().toString()).also {
            prefs.edit().putString("token", it).commit()
        }
}
