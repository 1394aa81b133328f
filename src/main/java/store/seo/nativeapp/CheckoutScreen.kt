package store.seo.nativeapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CustomerCheckout(
    backend: CustomerBackend?,
    english: Boolean,
    products: List<Product>,
    cart: Map<String, Int>,
    onBack: () -> Unit,
    onAccount: () -> Unit,
    onAccepted: (Map<String, Int>) -> Unit,
    previewPayment: Boolean = false
) {
    fun t(ar: String, en: String) = if (english) en else ar

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The file name carries the user id, so a pending order id saved under one account is never
    // read under another. It is opened once for this screen and is not reopened if the session
    // changes while the screen is shown.
    val prefs = remember { context.getSharedPreferences("seo-qa-pending-order-${backend?.session?.userId ?: "signed-out"}", Context.MODE_PRIVATE) }
    var locationSheet by remember { mutableStateOf(false) }
    var extraDetails by remember { mutableStateOf(false) }
    var paymentStep by remember { mutableStateOf(previewPayment) }
    var addressSheet by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(prefs.getString("id", null)) }
    // Reusing a pending id means the order is resubmitted under the same id. The value is fixed
    // when the screen first composes, and clearing pending later does not change it.
    val orderId by remember { mutableStateOf(pending ?: newOrderId()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var delivery by remember { mutableStateOf(JSONObject()) }
    val address = addressDetails(delivery)
    val gov = delivery.optString("governorate")
    val city = delivery.optString("city")
    var notes by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf(JSONArray()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<CartQuote?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf("") }

    // The preview gets a fixed quote of 250 with no discount, so the payment step can render
    // without a backend.
    LaunchedEffect(previewPayment) { if (previewPayment) quote = CartQuote(250.0, 0.0, 250.0) }

    val regions = remember { JSONArray(context.assets.open("egypt.json").bufferedReader().use { it.readText() }) }
    // Regions are matched on the Arabic name, so the governorate must hold the name_ar value or
    // ready stays false.
    val region = (0 until regions.length()).map { regions.getJSONObject(it) }.firstOrNull { it.optString("name_ar") == gov }
    val items = JSONArray()
    // Only products present in the cart are included, in product-list order. A cart id with no
    // matching product is dropped, which makes the size check below fail.
    products.filter { cart.containsKey(it.id) }.forEach { product ->
        items.put(
            JSONObject().put("id", product.id)
                .put("name", if (english) product.en else product.ar)
                .put("price", product.price)
                .put("qty", cart[product.id])
        )
    }
    val draft = OrderDraft(orderId, name, phone, address, gov, city, notes, code, items)
    // Every condition must hold to continue: a valid draft, a complete structured address, a known
    // region, every cart id resolved to a product, and no unavailable product in the cart.
    val ready = draft.valid() &&
        structuredAddressValid(delivery) &&
        region != null &&
        cart.size == items.length() &&
        products.none { cart.containsKey(it.id) && it.unavailable }

    LaunchedEffect(Unit) {
        if (backend?.session != null) {
            busy = true
            try {
                val p = backend.profile()
                if (p != null) {
                    name = p.optString("name")
                    phone = p.optString("phone")
                    // The legacy address is the fallback. It is replaced when a saved address is
                    // marked isDefault.
                    delivery = JSONObject().put("legacy_address", p.optString("address"))
                    saved = p.optJSONArray("delivery_addresses") ?: JSONArray()
                    val a = (0 until saved.length()).map { saved.getJSONObject(it) }.firstOrNull { it.optBoolean("isDefault") }
                    // Copying through toString keeps later edits from changing the entry in saved.
                    if (a != null) delivery = JSONObject(a.toString())
                }
            } catch (e: Exception) {
                message = t("بيانات الحساب ما اتحملتش. اكتب عنوان التوصيل.", "Profile could not load. Enter delivery details.")
            } finally {
                busy = false
            }
        }
    }
    // A changed cart or discount code invalidates the verified total.
    LaunchedEffect(cart, code) { if (!previewPayment) quote = null }

    Box(modifier = Modifier.fillMaxSize()) {
        // The bottom padding of 76dp is the 52dp button plus 12dp above and 12dp below it in the
        // overlaid bar, so the last content is not hidden.
        Column(modifier = Modifier.fillMaxSize().padding(bottom = 76.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t(if (paymentStep) "الدفع" else "التوصيل", if (paymentStep) "Payment" else "Delivery"), fontSize = 24.sp)
                TextButton(onClick = onBack, enabled = !busy) { Text(t("رجوع", "Back")) }
            }
            // Success is checked first, so the result stays visible after submit. Sign-in comes
            // next, then the pending check.
            if (success.isNotEmpty()) {
                Text(t("طلبك اتسجل: ", "Your order was received: ") + success)
                Text(t("الدفع عند الاستلام.", "Cash on delivery."))
            } else if (backend?.session == null) {
                Text(t("سجل دخول الأول علشان تكمل طلبك.", "Sign in to continue your order."))
                Button(onClick = onAccount) { Text(t("تسجيل دخول", "Sign in")) }
            } else {
                if (pending != null) {
                    Text(t("في طلب محتاج نتأكد من حالته قبل طلب جديد: ", "An earlier order needs checking before a new order: ") + pending)
                    Button(onClick = {
                        scope.launch {
                            busy = true
                            message = ""
                            try {
                                // Pending is read again inside the coroutine, so an id cleared in
                                // the meantime ends the check without a call.
                                val id = pending ?: return@launch
                                // Both outcomes clear the key. A found order counts as success and
                                // empties the cart, while a missing one lets a new order be
                                // placed.
                                if (backend.orderExists(id)) {
                                    prefs.edit().remove("id").apply()
                                    pending = null
                                    success = id
                                    onAccepted(emptyMap())
                                } else {
                                    prefs.edit().remove("id").apply()
                                    pending = null
                                }
                            } catch (e: Exception) {
                                message = t("تعذر التحقق من الطلب.", "Could not check the order.")
                            } finally {
                                busy = false
                            }
                        }
                    }, enabled = !busy) { Text(t("تحقق من الطلب", "Check order")) }
                } else if (!paymentStep) {
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(t("طريقة الاستلام", "Delivery method"), fontSize = 14.sp)
                        Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background, RoundedCornerShape(10.dp)).padding(12.dp)) {
                            SeoIcon("home", MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(t("توصيل إلى عنواني", "Deliver to my address"))
                        }
                    }
                    // A single saved address gets no chooser, and only a default one is applied on
                    // load.
                    if (saved.length() > 1) {
                        for (i in 0 until saved.length()) {
                            val a = saved.getJSONObject(i)
                            // The copy lets sheet edits leave the saved list untouched.
                            TextButton(onClick = { delivery = JSONObject(a.toString()) }, enabled = !busy) {
                                Text(addressDetails(a).ifBlank { t("عنوان محفوظ", "Saved address") })
                            }
                        }
                    }
                    TextButton(onClick = { locationSheet = true }) {
                        Row {
                            SeoIcon("pin", MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(t("موقع الجهاز، اختياري", "Device location, optional"))
                        }
                    }
                    Text(t("بيانات المستلم من بياناتي", "Recipient from My details"), fontSize = 12.sp)
                    Text("$name · $phone")
                    TextButton(onClick = onAccount, enabled = !busy) { Text(t("تعديل بياناتي", "Edit My details")) }
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).clickable { addressSheet = true }.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row {
                            SeoIcon("pin", MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(t("عنوان التوصيل · تغيير", "Delivery address · Change"))
                                Text(listOf(gov, city, address).filter { it.isNotBlank() }.joinToString("، ").ifBlank { t("أضف عنوان التوصيل", "Add a delivery address") })
                            }
                        }
                    }
                    TextButton(onClick = { extraDetails = !extraDetails }) { Text(t("إضافة ملاحظة أو كود خصم", "Add a note or discount code")) }
                    if (extraDetails) {
                        // Notes are capped at 2000 characters and the code at 50 as they are
                        // typed.
                        AccountInput(t("ملاحظات، اختياري", "Notes, optional"), notes, { notes = it.take(2000) }, busy)
                        AccountInput(t("كود الخصم، اختياري", "Discount code, optional"), code, { code = it.take(50) }, busy)
                    }
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(16.dp)) {
                        Text(t("ملخص المنتجات: ", "Items subtotal: ") + cartTotal(products.filter { cart.containsKey(it.id) }, cart) + t(" ج.م", " EGP"))
                        Text(t("الإجمالي النهائي بيتأكد في الخطوة التالية", "The final total is verified in the next step"), fontSize = 12.sp)
                    }
                    Text(t("رسوم التوصيل على العميل وتُؤكد مع خدمة العملاء، غير مشمولة في إجمالي المنتجات.", "Delivery is paid by the customer, confirmed with support and excluded from the items total."), fontSize = 12.sp)
                }
                if (paymentStep) {
                    OutlinedButton(onClick = { paymentStep = false }) { Text(t("تعديل التوصيل", "Edit delivery")) }
                    Text(t("الدفع من خلال", "Payment method"), fontSize = 12.sp)
                    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(18.dp)) {
                        SeoIcon("bag", MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text(t("الدفع عند الاستلام", "Cash on delivery"))
                        Spacer(Modifier.weight(1f))
                        // Cash on delivery is the only method, so the radio is always selected and
                        // ignores taps.
                        RadioButton(selected = true, onClick = {})
                    }
                    Text(t("ملخص الطلب", "Order summary"), fontSize = 20.sp)
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(t("المنتجات: ", "Items: ") + items.length())
                        // Before any quote exists, the locally computed cart total is shown.
                        Text(t("قبل الخصم: ", "Subtotal: ") + (quote?.subtotal ?: cartTotal(products.filter { cart.containsKey(it.id) }, cart)))
                        // Both discount kinds are summed, and a missing quote counts as 0.0.
                        Text(t("الخصم: ", "Discount: ") + ((quote?.discount ?: 0.0) + (quote?.campaignDiscount ?: 0.0)))
                        HorizontalDivider()
                        Text(t("إجمالي المنتجات: ", "Items total: ") + (quote?.total ?: cartTotal(products.filter { cart.containsKey(it.id) }, cart)) + t(" ج.م", " EGP"))
                        Text(t("التوصيل على العميل، وتُؤكد رسومه مع خدمة العملاء.", "Delivery is paid by the customer. Confirm the fee with support."), fontSize = 12.sp)
                    }
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (message.isNotEmpty()) Text(message)
            }
        }
        // The order bar is hidden while an earlier order is unverified or after success, so a
        // second order cannot start.
        if (backend?.session != null && pending == null && success.isEmpty()) {
            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(vertical = 12.dp)) {
                if (paymentStep) {
                    // A quote is required. It is cleared whenever the cart or code changes, which
                    // forces a fresh quoteCart before placing the order. Address edits do not
                    // clear it.
                    Button(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = quote != null && ready && !busy, shape = RoundedCornerShape(12.dp)) {
                        Text(t("مراجعة وإرسال الطلب", "Review and place order"))
                    }
                } else {
                    Button(onClick = {
                        scope.launch {
                            busy = true
                            message = ""
                            try {
                                // The step advances only after a quote arrives. On failure the
                                // user stays on the delivery step with a message.
                                quote = backend.quoteCart(cart, code)
                                paymentStep = true
                            } catch (e: Exception) {
                                message = t("تعذر احتساب المجموع الحي. يُرجى مراجعة العنوان ثم المحاولة مجددًا.", "The live total is not ready. Please check the address and try again.")
                            } finally {
                                busy = false
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = ready && !busy, shape = RoundedCornerShape(12.dp)) {
                        Text(t("متابعة إلى الدفع", "Continue to payment"))
                    }
                }
            }
        }
    }
    if (locationSheet) LocationHelpSheet(english) { locationSheet = false }
    if (addressSheet) DeliveryAddressSheet(delivery, english, busy, { addressSheet = false }, { delivery = it })
    if (confirm && quote != null) {
        // The item list is copied into a separate JSONArray, and the quote and user are captured
        // here. This way the submit sends what the dialog showed, even though items is rebuilt on
        // every recomposition.
        val reviewed = draft.copy(items = JSONArray(draft.items.toString()))
        val approved = quote!!
        val user = backend?.session?.userId
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch {
                        busy = true
                        message = ""
                        // Kept until the order is accepted so an interrupted submit can be checked later.
                        prefs.edit().putString("id", reviewed.id).apply()
                        // Setting pending hides the bottom bar and shows the check button. If
                        // placeOrder fails, the id stays pending, so the user must check it before
                        // ordering again.
                        pending = reviewed.id
                        try {
                            // The dialog opens only from the bottom bar, which requires a session,
                            // so backend is non-null here.
                            backend!!.placeOrder(reviewed, approved, user)
                            // The key is cleared only after the backend accepts the order. A crash
                            // or failure before this point leaves the id in place for checking.
                            prefs.edit().remove("id").apply()
                            pending = null
                            success = reviewed.id
                            // The cart is cleared by passing an empty map.
                            onAccepted(emptyMap())
                        } catch (e: Exception) {
                            message = t("تعذر إرسال الطلب.", "The order could not be sent.")
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text(t("تأكيد", "Confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(t("تعديل", "Edit")) } },
            title = { Text(t("تأكيد الطلب", "Confirm order")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(reviewed.name + " · " + reviewed.phone)
                    Text(t("المنتجات: ", "Items: ") + items.length())
                    Text(t("إجمالي المنتجات: ", "Items total: ") + approved.total + t(" ج.م", " EGP"))
                }
            }
        )
    }
}
