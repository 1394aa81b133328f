/*
 * Shows a bottom sheet that offers a one-time lookup of the device's coordinates, with a manual
 * address always available as the other choice. Tapping the locate button checks coarse location
 * permission and asks for it through the launcher if it is missing. locate then picks a provider,
 * registers a LocationUpdateListener and posts a 20 second timeout. The status text, the busy flag
 * and the current listener are shared MutableState values. The listener reference also acts as the
 * token that tells the timeout whether its lookup is still running. stopLocating unregisters the
 * listener and clears busy, and disposing the sheet removes updates and pending callbacks.
 */
package store.seo.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationHelpSheet(english: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // No status line is shown until one of the permission, locate or listener paths sets a
    // message.
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The manager is remembered so that registration, stopLocating and disposal all use the same
    // instance.
    val manager = remember { context.getSystemService(LocationManager::class.java) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Holds the listener that is registered now, or null when no lookup is running.
    val listener = remember { mutableStateOf<LocationListener?>(null) }
    // يبقى فارغاً إن لم يتوفر مالك لسجل نتائج النشاط.
    val permissionLauncher = if (LocalActivityResultRegistryOwner.current != null) {
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                // locate checks the permission again itself, so this path and the button path
                // share one guarded entry.
                locate(context, manager, handler, english, status, listener, busy)
            } else {
                status.value = localized(
                    english,
                    "لم تسمح بالموقع. تقدر تكمل بعنوانك يدوياً.",
                    "Location was not allowed. Continue with a manual address.",
                )
            }
        }
    } else {
        // A null launcher disables the locate button, so permission can never be requested without
        // a registry owner.
        null
    }
    DisposableEffect(Unit) {
        // إيقاف التحديثات والمؤقت عند إغلاق الورقة.
        onDispose {
            // Unregisters a lookup that is still running when the sheet leaves composition.
            listener.value?.let(manager::removeUpdates)
            // Passing null removes every pending callback and message on this handler, including
            // any timeout that has not fired.
            handler.removeCallbacksAndMessages(null)
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SeoIcon(
                "pin",
                MaterialTheme.colorScheme.primary,
                Modifier.size(38.dp),
            )
            Text(
                localized(english, "موقع الجهاز", "Device location"),
                fontSize = 24.sp,
            )
            Text(
                localized(
                    english,
                    "اختياري. نطلب موقع الجهاز مرة واحدة ونعرِض إحداثياته هنا فقط، ولا نحفظه أو نرسله مع الطلب. لازم تراجع عنوان التوصيل وتكتبه يدوياً.",
                    "Optional. We request this device's location once and display its coordinates here only. They are not saved or sent with your order. Review and enter your delivery address manually.",
                ),
                fontSize = 14.sp,
            )
            Button(
                onClick = {
                    val hasPermission =
                        context.checkSelfPermission(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                    if (hasPermission) {
                        locate(context, manager, handler, english, status, listener, busy)
                    } else {
                        // The result arrives in the launcher callback above, which starts locate
                        // only if permission is granted.
                        permissionLauncher?.launch(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && permissionLauncher != null,
            ) {
                Text(localized(english, "تحديد موقع الجهاز", "Find device location"))
            }
            OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(
                    localized(english, "متابعة بالعنوان يدوياً", "Continue with manual address"),
                )
            }
            if (status.value.isNotEmpty()) Text(status.value)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Returns en when english is true, otherwise ar.
 */
internal fun localized(english: Boolean, ar: String, en: String): String =
    if (english) en else ar

/**
 * Safe to call when no lookup is running: a null listener skips removeUpdates, and busy is still
 * reset to false.
 */
internal fun stopLocating(
    listener: MutableState<LocationListener?>,
    manager: LocationManager,
    busy: MutableState<Boolean>,
) {
    listener.value?.let(manager::removeUpdates)
    listener.value = null
    busy.value = false
}

private fun locate(
    context: Context,
    manager: LocationManager,
    handler: Handler,
    english: Boolean,
    status: MutableState<String>,
    listener: MutableState<LocationListener?>,
    busy: MutableState<Boolean>,
) {
    // Permission is rechecked here because requestLocationUpdates below needs it at the moment of
    // the call.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        status.value = localized(
            english,
            "إذن الموقع غير متاح. تقدر تدخل عنوانك يدوياً.",
            "Location permission is unavailable. Enter your address manually.",
        )
        return
    }
    // الشبكة أولاً ثم GPS.
    val provider = when {
        // Example: if the network provider is disabled and GPS is enabled, provider becomes GPS.
        // If both are disabled, the lookup stops with a message.
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        else -> null
    }
    if (provider == null) {
        status.value = localized(
            english,
            "الموقع مقفول من إعدادات الجهاز. إدخال العنوان يدوياً متاح.",
            "Device location is off. Manual address entry is available.",
        )
        return
    }
    // Drops any earlier registration first, so only one listener is ever active. busy is set
    // afterwards because stopLocating resets it to false.
    stopLocating(listener, manager, busy)
    busy.value = true
    status.value = localized(
        english,
        "بنحدد موقع الجهاز…",
        "Finding this device's location…",
    )
    // The listener gets the same shared states so it can report a fix and unregister itself.
    val next = LocationUpdateListener(english, status, listener, manager, busy)
    listener.value = next
    try {
        // A minimum time of 0 and a minimum distance of 0 ask for every update. Callbacks run on
        // the main looper, the same thread as the handler, so the timeout and the listener never
        // change the state at the same time.
        manager.requestLocationUpdates(provider, 0L, 0f, next, Looper.getMainLooper())
        // مهلة 20 ثانية، تُطبق فقط إن كان هذا المستمع ما زال الحالي.
        handler.postDelayed({
            // Earlier timeouts are not cancelled when a new lookup starts. This identity check
            // makes them do nothing once a fix has cleared listener or a newer listener has
            // replaced it.
            if (listener.value === next) {
                stopLocating(listener, manager, busy)
                status.value = localized(
                    english,
                    "ما قدرناش نحدد موقع حديث. استخدم عنوانك المحفوظ أو اكتبه يدوياً.",
                    "Could not get a recent location. Use a saved address or enter one manually.",
                )
            }
        }, 20_000L)
    } catch (e: Exception) {
        // Any failure while registering is undone here, so busy clears and the button works again.
        stopLocating(listener, manager, busy)
        status.value = localized(
            english,
            "تعذر تحديد الموقع. تقدر تكمل بعنوانك يدوياً.",
            "Location is unavailable. Continue with a manual address.",
        )
    }
}
