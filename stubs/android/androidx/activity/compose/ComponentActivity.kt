// Stand-in for androidx.activity.compose.setContent: it keeps the composition in the activity with
// LocalContext and LocalActivityResultRegistryOwner provided, for Compose's desktop host.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(LocalContext provides this, LocalActivityResultRegistryOwner provides this, content = content)
    }
}
