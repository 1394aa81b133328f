/*
 * Receives updates for one lookup started by the location sheet. It writes the first recent fix
 * into the shared status as coordinates, then calls stopLocating. That clears listener and busy,
 * so the sheet's timeout check sees the lookup as finished.
 */
package store.seo.nativeapp

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.MutableState
import java.util.Locale

internal class LocationUpdateListener(
    private val english: Boolean,
    private val status: MutableState<String>,
    private val listener: MutableState<LocationListener?>,
    private val manager: LocationManager,
    private val busy: MutableState<Boolean>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // تجاهل المواقع الأقدم من دقيقتين.
        val ageMs = System.currentTimeMillis() - location.time
        // Example: a fix stamped 150 s ago gives ageMs 150000, which is over 120000, so it is
        // skipped. The listener stays registered and waits for a newer fix or the timeout.
        if (ageMs > 120_000) return
        // Locale.US keeps a dot as the decimal separator, and a latitude of 24.713552 prints as
        // 24.71355.
        status.value = localized(
            english,
            "إحداثيات الجهاز: ",
            "Device coordinates: ",
        ) + "%.5f, %.5f".format(Locale.US, location.latitude, location.longitude) +
            localized(
                english,
                ". اكتب عنوان التوصيل يدوياً، الإحداثيات لا تؤكد العنوان.",
                ". Enter the delivery address manually. Coordinates do not confirm it.",
            )
        // Unregisters after the first accepted fix, so the lookup runs once.
        stopLocating(listener, manager, busy)
    }
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
