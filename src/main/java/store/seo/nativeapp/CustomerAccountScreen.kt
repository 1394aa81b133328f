/*
 * Builds the customer account screen from Compose state. When the shared session holds nothing, it
 * shows a sign-in or registration form; otherwise it shows the profile editor, address book,
 * discount check, push control and links. Every button hands a suspend action to run, which raises
 * busy, clears the shared message and launches the action in the screen's coroutine scope; the
 * helpers it calls receive the state holders and write back into them. A LaunchedEffect keyed on
 * the user id reloads the profile when the user changes, and the detail fields stay locked until
 * that load succeeds. failure turns a thrown error into the one-line message shown at the bottom.
 */
package store.seo.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The short message for a failed call. */
fun failure(english: Boolean, error: Throwable): String = when {
    // The branches are tried top to bottom and the first match wins, so the credential and
    // confirmation codes are checked before the broad session-ended case; a BackendFailure that
    // matches none of the three goes on to the later branches.
    error is BackendFailure && error.code == "invalid_credentials" ->
        localized(english, "الإيميل أو كلمة السر غلط.", "Wrong email or password.")
    error is BackendFailure && error.code == "email_not_confirmed" ->
        localized(english, "أكد الإيميل الأول وبعدين سجل دخول.", "Confirm your email first, then sign in.")
    // Any 401 counts as an ended session whatever its code, and so does every code that begins
    // with refresh_token.
    error is BackendFailure && (error.status == 401 || error.code.startsWith("refresh_token") || error.code == "session_not_found") ->
        localized(english, "الجلسة انتهت. سجل دخول تاني.", "Your session ended. Please sign in again.")
    // BackendCallOutcomeUncertainException extends IOException, so an answer lost after the
    // request went out is also reported as a connection problem.
    error is IOException -> localized(english, "مفيش اتصال. راجع الإنترنت وحاول تاني.", "No connection. Check the internet and retry.")
    else -> localized(english, "حصلت مشكلة. حاول تاني.", "Something went wrong. Please retry.")
}

/**
 * Shared text field for the account and search screens: busy disables it, multiline lifts the
 * single-line limit and starts it three lines tall, and password masks what is drawn without
 * changing the value passed to onChange.
 */
@Composable
fun AccountInput(label: String, value: String, onChange: (String) -> Unit, busy: Boolean, multiline: Boolean = false, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = !busy,
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Signed out: sign in or register. Signed in: My details, My addresses, a discount-code check on
 * the current cart, offer notifications, Contact us, Store policy and Sign out.
 */
@Composable
fun CustomerAccount(
    backend: CustomerBackend?,
    english: Boolean,
    cart: Map<String, Int>,
    session: MutableState<CustomerSession?>,
    message: MutableState<String>,
    onSessionChanged: () -> Unit,
    onChat: () -> Unit,
    onPolicy: () -> Unit
) {
    fun t(ar: String, en: String) = localized(english, ar, en)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One flag for the screen: it disables the inputs and most buttons and shows the progress bar;
    // the chat and policy buttons ignore it.
    val busy = remember { mutableStateOf(false) }
    // True shows the sign-in form and false the registration form; both go through
    // submitCredentials with the same fields.
    val login = remember { mutableStateOf(true) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The last profile row loaded or saved; the address book reads it and its callback replaces
    // it, and the save and sign-out helpers receive it.
    val profile = remember { mutableStateOf(JSONObject()) }
    // Stays false after a failed load, so the detail fields and Save remain locked until the next
    // user change reruns the effect.
    val loaded = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // Tied to the signed-in customer, so the next session starts with no code and no result.
    val discountCode = remember(session.value?.userId) { mutableStateOf("") }
    val discountResult = remember(session.value?.userId) { mutableStateOf("") }
    // Clears the previous message first, so an old error is not shown beside a new attempt; busy
    // is handed to the action's helper along with the other state.
    fun run(action: suspend () -> Unit) {
        busy.value = true
        message.value = ""
        scope.launch { action() }
    }
    // Keyed on the user id, so it reruns on sign-in, sign-out and account switch, while
    // recompositions for the same user do not refetch.
    LaunchedEffect(session.value?.userId) {
        // Reset before the null check, so after sign-out, or while a new user's profile loads, the
        // previous fields cannot be edited.
        loaded.value = false
        if (session.value == null) return@LaunchedEffect
        try {
            // With no backend the row is an empty JSONObject; optString then gives empty strings
            // and loaded still becomes true.
            val row = backend?.profile() ?: JSONObject()
            profile.value = row
            name.value = row.optString("name")
            phone.value = row.optString("phone")
            address.value = row.optString("address")
            loaded.value = true
        } catch (error: Exception) {
            message.value = failure(english, error)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageTitle(t("حسابي", "Account"))
        val signedIn = session.value
        if (signedIn == null) {
            // trim runs on every keystroke, so spaces at either end of a typed or pasted address
            // never reach the state.
            AccountInput(t("الإيميل", "Email"), email.value, { email.value = it.trim() }, busy.value)
            AccountInput(t("كلمة السر", "Password"), password.value, { password.value = it }, busy.value, password = true)
            // Needs a non-blank email and any non-empty password; the password is not trimmed, so
            // a password of spaces is accepted.
            Button(
                onClick = { run { submitCredentials(backend, onSessionChanged, login, email, password, session, english, message, busy) } },
                enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty()
            ) { Text(if (login.value) t("تسجيل دخول", "Sign in") else t("إنشاء حساب", "Create account")) }
            TextButton(onClick = { login.value = !login.value }, enabled = !busy.value) {
                Text(if (login.value) t("معندكش حساب؟ أنشئ حساب", "No account? Create one") else t("عندك حساب؟ سجل دخول", "Have an account? Sign in"))
            }
        } else {
            Text(signedIn.email, fontSize = 13.sp)
            Text(t("بياناتي", "My details"), fontSize = 20.sp)
            // Each value is cut as typed to 120, 30 and 500 characters respectively; a longer
            // paste keeps only its start.
            AccountInput(t("الاسم", "Name"), name.value, { name.value = it.take(120) }, busy.value || !loaded.value)
            AccountInput(t("الموبايل", "Phone"), phone.value, { phone.value = it.take(30) }, busy.value || !loaded.value)
            AccountInput(t("العنوان", "Address"), address.value, { address.value = it.take(500) }, busy.value || !loaded.value, multiline = true)
            Button(
                onClick = { run { saveProfileDetails(backend, profile, name, phone, address, english, message, busy) } },
                enabled = !busy.value && loaded.value
            ) { Text(t("حفظ بياناتي", "Save my details")) }
            // Keyed on the saved name and phone, which the address book's drafts copy.
            if (loaded.value) key(profile.value.optString("name"), profile.value.optString("phone")) {
                // The callback puts the new rows into a copy of the profile, parsed from its JSON
                // text so the current object is not modified. profile is replaced only after
                // saveProfile returns, so a thrown error keeps the old one, and true is returned
                // only after the save returns.
                CustomerAddressBook(profile.value, english, !busy.value) { rows ->
                    val next = JSONObject(profile.value.toString()).put("delivery_addresses", rows)
                    backend!!.saveProfile(next)
                    profile.value = next
                    true
                }
            }
            HorizontalDivider()
            Text(t("كود خصم", "Discount code"), fontSize = 18.sp)
            // The code is capped at 50 characters, and the result goes to discountResult rather
            // than the shared message.
            AccountInput(t("الكود", "Code"), discountCode.value, { discountCode.value = it.take(50) }, busy.value)
            // Needs a non-blank code and at least one cart entry.
            OutlinedButton(
                onClick = { run { applyDiscountCode(backend, cart, discountCode, english, discountResult, busy) } },
                enabled = !busy.value && discountCode.value.isNotBlank() && cart.isNotEmpty()
            ) { Text(t("تحقق من الكود على السلة", "Check the code on my cart")) }
            if (discountResult.value.isNotEmpty()) Text(discountResult.value)
            // The push control sets the same busy flag, so it locks this screen's inputs while it
            // works.
            NativePushControl(backend, english) { busy.value = it }
            HorizontalDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onChat) { Text(t("كلمنا", "Contact us")) }
                OutlinedButton(onClick = onPolicy) { Text(t("سياسة المتجر", "Store policy")) }
            }
            // Sign-out receives the context along with the profile and its three fields, so the
            // helper can reset what this screen shows.
            Button(
                onClick = { run { signOutCustomer(backend, onSessionChanged, context, session, profile, name, phone, address, message, busy) } },
                enabled = !busy.value
            ) { Text(t("تسجيل خروج", "Sign out")) }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Shows the message that run clears and that failure and the helpers fill.
        if (message.value.isNotEmpty()) Text(message.value)
    }
}
