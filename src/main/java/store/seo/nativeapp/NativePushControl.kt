/*
 * Renders an on/off switch for store push notifications on this device, shown only when the
 * customer backend has a session. The composable keeps busy, enabled and message state, with
 * enabled seeded from the "enabled" flag in NativePush.prefs. Turning on goes through the
 * POST_NOTIFICATIONS request on Android 13 and later, or straight to the private enable helper on
 * older versions. The helper runs NativePush.enable in the composable's coroutine scope and writes
 * results back through setter lambdas. Turning off calls NativePush.disable.
 */
package store.seo.nativeapp

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NativePushControl(backend: CustomerBackend?, english: Boolean, onBusyChange: (Boolean) -> Unit = {}) {
    // The permission launcher needs an activity result registry; without one only the title is shown.
    if (LocalActivityResultRegistryOwner.current == null) {
        Text(if (english) "Offer notifications" else "إشعارات العروض")
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var enabled by remember { mutableStateOf(NativePush.prefs(context).getBoolean("enabled", false)) }
    var message by remember { mutableStateOf("") }
    // Keyed on busy, so the parent hears false on first composition and each new value after that.
    LaunchedEffect(busy) { onBusyChange(busy) }
    // Registered before the session check below, so the launcher and state are set up on every
    // composition, not only when a session exists.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            enable(scope, { busy = it }, { message = it }, context, backend, { enabled = it }, english)
        } else {
            message = localized(english, "تقدر تسمح بالإشعارات من إعدادات الموبايل لما تحب.", "You can allow notifications in phone settings later.")
        }
    }

    // Nothing more is drawn without a session, so the button handlers only run while backend is
    // non-null.
    if (backend?.session == null) return
    HorizontalDivider()
    Text(localized(english, "إشعارات العروض", "Offer notifications"), fontSize = 18.sp)
    Text(
        localized(english, "اختياري، إشعارات من المتجر على الجهاز ده. تقدر توقفها في أي وقت.", "Optional store notifications on this device. You can turn them off anytime."),
        fontSize = 12.sp
    )
    OutlinedButton(
        enabled = !busy,
        onClick = {
            if (enabled) {
                // Disables the button until the coroutine finishes, so a second tap cannot start
                // another disable.
                busy = true
                scope.launch {
                    try {
                        NativePush.disable(context, backend)
                        enabled = false
                        message = localized(english, "اتوقفت الإشعارات على الجهاز ده.", "Notifications are off on this device.")
                    } catch (e: Exception) {
                        // The local switch is cleared even when the server call throws; only the
                        // message differs.
                        enabled = false
                        message = localized(english, "اتقفلت على الجهاز. إزالة التسجيل من السيرفر محتاجة إنترنت.", "Disabled locally. Removing the server registration needs a connection.")
                    } finally {
                        busy = false
                    }
                }
            } else if (!NativePush.configured(context)) {
                // An unconfigured service only gets a message; no permission is requested.
                message = localized(english, "خدمة الإشعارات لسه تحت التجهيز.", "Notifications are still being configured.")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Enabling then waits for the launcher callback, which calls enable only when
                // permission is granted.
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                enable(scope, { busy = it }, { message = it }, context, backend, { enabled = it }, english)
            }
        }
    ) {
        Text(
            when {
                // Busy wins over enabled, so the label shows a wait state during either request.
                busy -> localized(english, "ثانية…", "Please wait…")
                enabled -> localized(english, "إيقاف إشعارات العروض", "Turn off offer notifications")
                else -> localized(english, "فعّل إشعارات العروض", "Enable offer notifications")
            }
        )
    }
    if (message.isNotEmpty()) Text(message, fontSize = 12.sp)
}

/**
 * enable clears any old message and marks busy before launching, and leaves enabled unchanged if
 * setup throws.
 */
private fun enable(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    context: Context,
    backend: CustomerBackend?,
    setEnabled: (Boolean) -> Unit,
    english: Boolean
) {
    setBusy(true)
    setMessage("")
    scope.launch {
        try {
            // A null backend throws here inside the try, so it ends in the setup-failed message
            // like any other exception.
            NativePush.enable(context, backend!!)
            setEnabled(true)
            setMessage(localized(english, "اتفعّلت إشعارات العروض على الجهاز ده.", "Offer notifications are enabled on this device."))
        } catch (e: Exception) {
            setMessage(localized(english, "التفعيل ما اكتملش. راجع السماح بالإشعارات والإنترنت وحاول تاني.", "Setup did not complete. Check notification permission and connection, then retry."))
        } finally {
            // Runs on success and failure alike, so the button always becomes usable again.
            setBusy(false)
        }
    }
}
