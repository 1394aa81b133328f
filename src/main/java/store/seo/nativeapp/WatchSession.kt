package store.seo.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Re-checks the backend session every 30 seconds and reports changes to the screen.
internal suspend fun watchSession(backend: CustomerBackend, onSessionChanged: () -> Unit, sessionState: MutableState<CustomerSession?>, english: Boolean, messageState: MutableState<String>) {
    while (true) {
        try {
            backend.currentSession()
            // Comparing access tokens rather than whole sessions also reports a refreshed token
            // for the same customer. Two null sessions count as unchanged.
            if (backend.session?.accessToken != sessionState.value?.accessToken) {
                sessionState.value = backend.session
                onSessionChanged()
            }
        } catch (error: Exception) {
            // Only report the failure when it left the customer signed out.
            if (backend.session == null) {
                sessionState.value = null
                messageState.value = failure(english, error)
                onSessionChanged()
            }
        }
        // The first check runs right away, and the wait comes after each check.
        delay(30_000)
    }
}
