/*
 * Signs the customer out, disabling push first, then clears the session, profile and form fields
 * and notifies the caller; busy is reset even if sign-out throws.
 */
package store.seo.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun signOutCustomer(
    backend: CustomerBackend?,
    onSessionChanged: () -> Unit,
    context: Context,
    session: MutableState<CustomerSession?>,
    profile: MutableState<JSONObject>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // A failure to deregister push does not block signing out.
        runCatching { NativePush.disable(context, backend) }
        // If this throws, local state stays intact and the exception propagates after busy is
        // reset.
        backend!!.signOut()
        session.value = null
        profile.value = JSONObject()
        name.value = ""
        phone.value = ""
        address.value = ""
        message.value = ""
        onSessionChanged()
    } finally {
        busy.value = false
    }
}
