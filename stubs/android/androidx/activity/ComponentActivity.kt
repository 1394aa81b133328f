// Stand-in for androidx.activity.ComponentActivity: an Activity that keeps the content that
// setContent hands it, for Compose's desktop host to show (on a phone it goes into a ComposeView).
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
        internal set
}
