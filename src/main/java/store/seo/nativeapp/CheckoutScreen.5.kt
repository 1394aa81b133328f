package store.seo.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun DeliveryAddressSheet(
    value: JSONObject,
    english: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onChange: (JSONObject) -> Unit
) {
    // Dismissing by swipe or outside tap calls onDismiss without checking structuredAddressValid,
    // so the sheet can close with an incomplete address.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        DeliveryAddressContent(value, english, busy, onDismiss, onChange)
    }
}

@Composable
fun DeliveryAddressContent(
    value: JSONObject,
    english: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onChange: (JSONObject) -> Unit
) {
    // The column scrolls so every field stays reachable when it is taller than the sheet.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (english) "Delivery address" else "عنوان التوصيل",
            fontSize = 22.sp
        )
        Spacer(Modifier.height(16.dp))
        StructuredAddressFields(value, english, busy, onChange)
        // The sheet can only be confirmed once the address is complete.
        val valid = structuredAddressValid(value)
        // Confirming calls the same onDismiss as dismissing the sheet, so the button saves nothing
        // itself; whatever the fields reported through onChange is what remains.
        Button(
            onClick = onDismiss,
            enabled = valid,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (english) "Use this address" else "استخدم العنوان ده") }
        Spacer(Modifier.height(24.dp))
    }
}
