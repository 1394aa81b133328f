/*
 * Signs in or registers depending on the login flag, stores the returned session and notifies the
 * caller. When confirmation is still required, it shows a localized hint and switches the form to
 * sign-in. Errors become the message, and busy is cleared in every case.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState

internal suspend fun submitCredentials(backend: CustomerBackend?, onSessionChanged: () -> Unit, login: MutableState<Boolean>, email: MutableState<String>, password: MutableState<String>, sessionState: MutableState<CustomerSession?>, english: Boolean, messageState: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val result = if (login.value) backend!!.signIn(email.value, password.value) else backend!!.register(email.value, password.value)
        // Cleared only after a successful call, so a failed attempt keeps the typed password.
        password.value = ""
        sessionState.value = result.session
        onSessionChanged()
        if (result.confirmationRequired) {
            messageState.value = localized(
                english,
                "لو الحساب جديد، راجع رسالة تأكيد الإيميل، وبعدها ارجع سجل دخول هنا.",
                "For a new account, check your email for confirmation, then return here to sign in.",
            )
            login.value = true
        }
    } catch (error: Exception) {
        messageState.value = failure(english, error)
    } finally {
        busy.value = false
    }
}
