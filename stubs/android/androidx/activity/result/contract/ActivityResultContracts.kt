// Stand-in for androidx.activity.result.contract: RequestPermission answers with whether the app
// holds the permission, as the system's dialog would after the user chose.
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    abstract fun answer(context: Context, input: I): O
}

class ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String) =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }
}
