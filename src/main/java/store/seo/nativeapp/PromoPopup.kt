/*
 * Shows a promotional popup built from the "value" object inside the first element of a JSON
 * array, fetched from the backend's store settings or read from a bundled preview asset. The
 * config lives in remembered state and is loaded once; nothing is drawn until it is non-null and
 * its "enabled" flag is true. Closing sets show to false, which hides the popup for as long as
 * this composition stays alive. In preview mode the card is drawn inline over a dimmed backdrop
 * instead of in a Dialog.
 */
package store.seo.nativeapp

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import org.json.JSONArray

@Composable
fun CustomerPromoPopup(
    context: Context,
    english: Boolean,
    preview: Boolean = false,
    forcePreview: Boolean = false
) {
    // With both preview flags set, the asset is read during the first composition so the popup can
    // appear on the first frame; in every other case config starts null and is filled in by the
    // effect below.
    var config by remember {
        mutableStateOf(
            if (preview && forcePreview) context.assets.open("preview-popup.json").bufferedReader().use { JSONArray(it.readText()).optJSONObject(0)?.optJSONObject("value") } else null
        )
    }
    var show by remember { mutableStateOf(true) }
    // Loads the popup settings from the backend, or from the bundled preview asset when previewing
    LaunchedEffect(Unit) {
        // The config is already set from the initializer, so a second load is skipped.
        if (preview && forcePreview) return@LaunchedEffect
        // Any exception, such as a network failure or malformed JSON, leaves config null, so the
        // popup just stays hidden.
        config = try {
            // Preview without forcePreview reads the same asset as the initializer, but
            // asynchronously, after the first frame.
            val raw = if (!preview) HttpBackendTransport().execute(
                BackendRequest("/rest/v1/store_settings?id=eq.popup&select=value")
            ) else context.assets.open("preview-popup.json").bufferedReader().use { it.readText() }
            JSONArray(raw).optJSONObject(0)?.optJSONObject("value")
        } catch (e: Exception) {
            null
        }
    }
    // Returns early while loading or after a failed load.
    val cfg = config ?: return
    // optBoolean yields false when "enabled" is missing.
    if (!show || !cfg.optBoolean("enabled")) return
    // Shared card content, used by both the preview host and the Dialog host.
    val content: @Composable () -> Unit = {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Both this button and the main button only hide the popup.
                TextButton(onClick = { show = false }, modifier = Modifier.align(Alignment.End)) { Text("✕") }
                // optString returns an empty string for a missing key, so no image is drawn.
                val image = cfg.optString("image")
                if (image.isNotEmpty()) {
                    ProductImage(image, null, Modifier
                        .fillMaxWidth()
                        .height(240.dp), ContentScale.Fit)
                }
                Text(if (english) cfg.optString("title_en") else cfg.optString("title_ar"), fontSize = 22.sp)
                val body = cfg.optString(if (english) "body_en" else "body_ar")
                if (body.isNotEmpty()) Text(body, fontSize = 15.sp)
                Button(onClick = { show = false }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (english) "Start shopping" else "ابدأ التسوق", color = MaterialTheme.colorScheme.onPrimary)
                }
            }
        }
    }
    // The preview overlay has no tap-outside dismissal; only the card's buttons close it.
    if (preview) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .6f)), contentAlignment = Alignment.Center) {
        Box(Modifier.padding(28.dp), contentAlignment = Alignment.TopStart) { content() }
    } else Dialog(onDismissRequest = { show = false }) { content() }
}
