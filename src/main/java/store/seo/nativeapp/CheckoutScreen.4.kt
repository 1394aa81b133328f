package store.seo.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Checkout choice control: a button that shows the selected option and opens a bottom sheet
// listing every option to pick from.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutChoice(
  label: String,
  value: String,
  options: List<Pair<String, String>>,
  enabled: Boolean,
  onChange: (String) -> Unit,
) {
  // Cleared by dismissing the sheet or by picking an option.
  var open by remember { mutableStateOf(false) }
  Text(label, fontSize = 12.sp)
  OutlinedButton(
    onClick = { open = true },
    modifier = Modifier.fillMaxWidth(),
    enabled = enabled,
  ) {
    // Shows the title of the first option whose key equals value, else the raw value, else the
    // label when value is empty. With options [("std", "Standard")], value "std" shows "Standard",
    // "x" shows "x", "" shows the label.
    Text(options.firstOrNull { it.first == value }?.second ?: value.ifEmpty { label })
  }
  if (open) {
    ModalBottomSheet(onDismissRequest = { open = false }) {
      // Height is capped at 500dp and scrolls, so a long option list scrolls inside the sheet.
      Column(
        modifier =
          Modifier.fillMaxWidth()
            .heightIn(max = 500.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(label, fontSize = 22.sp)
        Spacer(Modifier.height(12.dp))
        // Each pair is (key, title). onChange receives the key, then the sheet closes.
        for ((key, title) in options) {
          TextButton(
            onClick = {
              onChange(key)
              open = false
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text(title)
          }
        }
        Spacer(Modifier.height(28.dp))
      }
    }
  }
}
