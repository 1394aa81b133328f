/*
 * Saves the trimmed name, phone and address to the backend, then updates the shared profile and
 * shows a localized success message only after that save returns. Any exception becomes the
 * message instead, and busy is cleared either way.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveProfileDetails(backend: CustomerBackend?, profile: MutableState<JSONObject>, name: MutableState<String>, phone: MutableState<String>, address: MutableState<String>, english: Boolean, messageState: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // Copy the current profile and overwrite the edited fields.
        val next = JSONObject(profile.value.toString())
            .put("name", name.value.trim())
            .put("phone", phone.value.trim())
            .put("address", address.value.trim())
        backend!!.saveProfile(next)
        // Assigned only after saveProfile returns, so a failed save leaves the shown profile
        // unchanged.
        profile.value = next
        messageState.value = localized(english, "اتحفظت بياناتك.", "Your details were saved.")
    } catch (error: Exception) {
        messageState.value = failure(english, error)
    } finally {
        busy.value = false
    }
}
