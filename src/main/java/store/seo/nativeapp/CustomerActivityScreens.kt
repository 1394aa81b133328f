/*
 * Renders a signed-in customer's paged order history, with a discount breakdown for each order,
 * and a support chat thread that asks for confirmation before sending. Both composables keep
 * JSONArray rows in remembered state and fetch them through CustomerBackend inside a
 * LaunchedEffect. Buttons re-run that effect by incrementing a reload counter. Orders are fetched
 * by offset: a new page is appended to the list when older is set and replaces it otherwise. The
 * chat appends the server's returned message after a send, and it blocks further sends after an
 * uncertain failure until a refresh succeeds.
 */
package store.seo.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * When previewRows is non-null, loadOrders never calls the backend, so the screen shows only those
 * rows.
 */
@Composable
fun CustomerOrders(
    backend: CustomerBackend?,
    english: Boolean,
    revision: Int = 0,
    previewRows: JSONArray? = null
) {
    // Seeded once from previewRows. After that, only loadOrders replaces it.
    var rows by remember { mutableStateOf(previewRows ?: JSONArray()) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Both buttons increment this counter. Each change restarts the LaunchedEffect that loads
    // orders.
    var reload by remember { mutableStateOf(0) }
    // A new revision starts again from the newest page.
    var older by remember(revision) { mutableStateOf(false) }
    // Stays false until a load returns a full page, so the Older orders button is hidden before
    // the first result.
    var nextPage by remember { mutableStateOf(false) }
    suspend fun loadOrders(loadMore: Boolean) {
        if (previewRows == null && backend?.session != null) {
            loading = true
            failed = false
            try {
                // If 20 orders are shown, loading older requests offset 20. A refresh requests
                // offset 0.
                val offset = if (loadMore) rows.length() else 0
                val pageRows = backend.orders(offset)
                // A full page means older orders may exist.
                nextPage = pageRows.length() == CustomerBackend.ORDER_PAGE_SIZE
                // Appending builds a new JSONArray copied through toString and assigns it.
                // JSONArray does not override equals, so putting into the same instance and
                // reassigning it would not register as a state change.
                rows = if (loadMore) {
                    JSONArray(rows.toString()).apply {
                        for (index in 0 until pageRows.length()) put(pageRows.getJSONObject(index))
                    }
                } else {
                    pageRows
                }
            } catch (_: Exception) {
                failed = true
            } finally {
                loading = false
            }
        }
    }
    // The effect reads older when it starts, which is why both buttons set older before
    // incrementing reload. A new revision both restarts the effect and resets older to false, so
    // it loads the first page.
    LaunchedEffect(reload, revision) { loadOrders(older) }
    if (backend?.session == null) {
        Text(t(english, "سجل دخولك من حسابي علشان تشوف طلباتك.", "Sign in from Account to see your orders."))
        return
    }
    // Clearing older makes this reload replace the list with the newest page instead of appending.
    TextButton(onClick = {
        older = false
        reload++
    }, enabled = !loading) {
        Text(t(english, "تحديث الطلبات", "Refresh orders"))
    }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (failed) {
        Text(t(english, "تعذر تحميل الطلبات. حاول تاني.", "Could not load orders. Please retry."))
    } else if (!loading && rows.length() == 0) {
        Text(t(english, "لسه مفيش طلبات.", "No orders yet."))
    }
    for (index in 0 until rows.length()) {
        val row = rows.getJSONObject(index)
        HorizontalDivider()
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(row.optString("id"))
            Text(orderStatus(row.optString("status"), english))
            // Keeps the first ten characters, which for an ISO-8601 timestamp is the date.
            Text(row.optString("created_at").take(10), fontSize = 12.sp)
            val lines = row.optJSONArray("items") ?: JSONArray()
            for (line in 0 until lines.length()) {
                val item = lines.getJSONObject(line)
                Text("${item.optString("name")} × ${item.optInt("qty")}", fontSize = 13.sp)
            }
            // Example: discount_amount 15 and campaign_discount 5 give 20. A campaign value that
            // is missing, negative or non-finite adds 0. A missing or JSON-null discount_amount
            // gives NaN, which leads to the "not recorded" text.
            val discount = if (row.has("discount_amount") && !row.isNull("discount_amount")) {
                row.optDouble("discount_amount", Double.NaN) +
                    (row.optDouble("campaign_discount", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0)
            } else {
                Double.NaN
            }
            if (!discount.isFinite() || discount < 0) {
                Text(t(english, "بيانات الخصم غير مسجلة أو غير متاحة.", "Discount data is not recorded or unavailable."))
            } else if (discount > 0) {
                // Example: total 80 and discount 20 print as 100.0, because Double is concatenated
                // with its default toString.
                Text(t(english, "قبل الخصم: ", "Before discount: ") + (row.optDouble("total") + discount) + t(english, " ج.م", " EGP"))
                // Skips the literal text "null" as well as blank codes.
                row.optString("discount_code").takeIf { it != "null" && it.isNotBlank() }?.let { code ->
                    Text(t(english, "كود الخصم: ", "Discount code: ") + code)
                }
                Text(t(english, "قيمة الخصم: − ", "Discount amount: − ") + discount + t(english, " ج.م", " EGP"))
            } else {
                Text(t(english, "مفيش خصم مالي مسجل للطلب ده.", "No monetary discount recorded for this order."))
            }
            // optDouble without a fallback yields NaN when total is missing.
            Text(t(english, "الإجمالي: ", "Total: ") + row.optDouble("total") + t(english, " ج.م، عند الاستلام", " EGP, cash on delivery"))
        }
    }
    // Shown only after the last load returned exactly ORDER_PAGE_SIZE rows.
    if (nextPage) {
        OutlinedButton(onClick = {
            older = true
            reload++
        }, enabled = !loading) {
            Text(t(english, "طلبات أقدم", "Older orders"))
        }
    }
}

/**
 * Picks the English text when english is true and the Arabic text otherwise.
 */
private fun t(english: Boolean, ar: String, en: String): String = if (english) en else ar

/**
 * Maps pairs of synonymous status values to one label. Any other value is shown raw after a
 * prefix, for example "shipped" becomes "Status: shipped".
 */
fun orderStatus(status: String, english: Boolean): String = when (status) {
    "pending", "new" -> if (english) "Pending" else "قيد المراجعة"
    "accepted", "confirmed" -> if (english) "Accepted" else "مقبول"
    "onway" -> if (english) "On the way" else "في الطريق"
    "delivered", "done" -> if (english) "Delivered" else "تم التوصيل"
    "canceled", "cancelled" -> if (english) "Cancelled" else "ملغي"
    else -> (if (english) "Status: " else "الحالة: ") + status
}

@Composable
fun CustomerChat(backend: CustomerBackend?, english: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf(JSONArray()) }
    var body by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    // Set only when a send fails with an uncertain outcome. While it is true, the send button
    // stays disabled.
    var ambiguous by remember { mutableStateOf(false) }

    fun refresh() { reload++ }

    // A successful load clears ambiguous, so sending becomes possible again only after a refresh
    // that succeeds. The profile is fetched only while name is still empty, and a null profile
    // leaves name empty.
    LaunchedEffect(reload) {
        if (backend?.session != null) {
            loading = true
            try {
                rows = backend.messages()
                ambiguous = false
                if (name.isEmpty()) name = backend.profile()?.optString("name").orEmpty()
                error = ""
            } catch (_: Exception) {
                error = t(english, "تعذر تحميل المحادثة. حاول تاني.", "Could not load messages. Please retry.")
            } finally {
                loading = false
            }
        }
    }

    // Called only from the confirmation dialog. Setting sending first disables the input, the send
    // button and Refresh until the coroutine finishes.
    fun send() {
        val message = body.trim()
        sending = true
        error = ""
        scope.launch {
            runCatching {
                // A blank name falls back to a fixed Arabic sender label.
                backend?.sendMessage(message, name.trim().ifEmpty { "عميل التطبيق" })
            }.onSuccess {
                // Appends the returned message to the current array without fetching the thread
                // again. The draft is cleared only on success.
                rows.put(it)
                body = ""
                ambiguous = false
            }.onFailure {
                // The server may have stored the message even though the reply was lost.
                val uncertain = it is BackendCallOutcomeUncertainException
                // The draft is kept, and the send button stays disabled until a refresh shows
                // whether the message arrived.
                ambiguous = uncertain
                error = if (uncertain) {
                    t(english, "تعذر تأكيد الإرسال بسبب انقطاع الاتصال. راجع الرسائل أولا: إذا ظهرت رسالتك فهي وصلت فعلا؛ اضغط تحديث ولا ترسل نسخة مكررة.", "Delivery could not be confirmed because the connection failed. Check the messages first: if your message appears, it was delivered. Tap Refresh and do not send a duplicate.")
                } else {
                    t(english, "ماوصلتش. حاول تاني.", "Could not send. Please retry.")
                }
            }.also { sending = false }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row {
            TextButton(onClick = onBack) { Text(t(english, "رجوع لحسابي", "Back to account")) }
            // Disabled while a load or a send is in flight, so a fetch and a send do not overlap.
            TextButton(onClick = { refresh() }, enabled = !loading && !sending) { Text(t(english, "تحديث", "Refresh")) }
        }
        PageTitle(t(english, "كلمنا", "Contact us"))
        if (backend?.session == null) {
            Text(t(english, "سجل دخولك من حسابي علشان تبعت رسالة.", "Sign in from Account to send a message."))
        } else {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The start-conversation hint appears only when the list is empty, nothing is loading
            // and there is no error.
            if (rows.length() == 0 && !loading && error.isEmpty()) {
                Text(t(english, "ابدأ محادثة مع خدمة العملاء.", "Start a conversation with customer service."))
            }
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // Only messages whose sender is "customer" get the tinted bubble and the "You"
                // label.
                val mine = row.optString("sender") == "customer"
                Column(
                    Modifier.fillMaxWidth()
                        .background(if (mine) MaterialTheme.colorScheme.primary.copy(alpha = .12f) else MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Text(
                        if (mine) {
                            t(english, "أنت", "You")
                        } else {
                            t(english, "خدمة العملاء", "Customer service")
                        },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                    Text(row.optString("body"))
                    // Replaces the T separator and keeps 16 characters, giving date, hours and
                    // minutes.
                    Text(row.optString("created_at").replace('T', ' ').take(16), fontSize = 10.sp)
                }
            }
            AccountInput(
                t(english, "رسالتك", "Your message"),
                body,
                { body = it.take(4000) },
                sending,
                multiline = true
            )
            // Requires non-blank text, no send or load in progress, and no unresolved uncertain
            // send.
            Button(onClick = { confirm = true }, enabled = body.trim().isNotEmpty() && !sending && !loading && !ambiguous) {
                Text(if (sending) t(english, "جاري الإرسال…", "Sending…") else t(english, "مراجعة وإرسال", "Review and send"))
            }
            Text(t(english, "اضغط تحديث علشان تشوف الردود الجديدة.", "Tap Refresh to see new replies."), fontSize = 11.sp)
        }
        // Rendered outside the session check, so an error stays visible whether or not a session
        // exists.
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    // The dialog shows the trimmed text that will be sent. Send closes the dialog before calling
    // send().
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { confirm = false; send() }) { Text(t(english, "إرسال", "Send")) } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(t(english, "رجوع للتعديل", "Edit")) } },
            title = { Text(t(english, "إرسال لخدمة العملاء؟", "Send to customer service?")) },
            text = { Text(body.trim()) }
        )
    }
}
