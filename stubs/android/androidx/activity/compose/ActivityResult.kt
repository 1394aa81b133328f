// Stand-in for androidx.activity.compose's LocalActivityResultRegistryOwner and
// rememberLauncherForActivityResult. The launcher stands in for the system's dialog: it answers at
// once with what the contract reads from the Context (for a permission, whether the app holds it).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

val LocalActivityResultRegistryOwner = compositionLocalOf<ComponentActivity?> { null }

class ManagedActivityResultLauncher<I, O>(private val launch: (I) -> Unit) {
    fun launch(input: I) = launch.invoke(input)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val current = rememberUpdatedState(onResult)
    return ManagedActivityResultLauncher { input -> current.value(contract.answer(context, input)) }
}
