/*
 * Outside preview, waits 1.1 seconds and then clears the splash flag; in preview the flag is left
 * unchanged.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun splashDelay(
    preview: Boolean,
    splash: MutableState<Boolean>
) {
    if (!preview) {
        delay(1_100)
        splash.value = false
    }
}
