/*
 * Runs a customer's checkout in Compose as two steps. The delivery step collects the recipient, a
 * structured address, and an optional note and discount code. The payment step is cash on delivery
 * only; it shows the quote that refreshQuote fetched and places the order after a confirmation
 * dialog. CustomerCheckout keeps its screen state in remembered MutableState holders and passes
 * those holders into suspend helpers launched on its coroutine scope, so the helpers can write the
 * quote, pending id, success id, message and busy flag back to the screen. A pending order id,
 * read from per-user SharedPreferences, replaces the form with a lookup button until that order is
 * resolved. The sheets and the choice control own no address data; they report edits upward
 * through callbacks.
 */
package store.seo.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The screen shows exactly one of four states, checked in this order: success, signed out, pending
 * order, or the delivery/payment form. previewPayment opens directly on the payment step with a
 * fixed quote, so that step can render without a real quote call.
 */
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
    // Local helper with a two-argument signature, so it overloads the top-level t(english, ar, en)
    // instead of hiding it; it captures this call's english flag.
    fun t(ar: String, en: String) = if (english) en else ar

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preferences file name includes the session's user id, with "signed-out" as the fallback,
    // so each account keeps its own pending order id.
    val prefs = remember { context.getSharedPreferences("seo-qa-pending-order-${backend?.session?.userId ?: "signed-out"}", Context.MODE_PRIVATE) }
    var locationSheet by remember { mutableStateOf(false) }
    var extraDetails by remember { mutableStateOf(false) }
    // Several values are kept as both a MutableState holder and a delegated var. The composable
    // reads the var, and the holder goes to the coroutine helpers so they can update the screen
    // after the composable returns.
    val paymentStepState = remember { mutableStateOf(previewPayment) }
    var paymentStep by paymentStepState
    var addressSheet by remember { mutableStateOf(false) }
    // This is read once from prefs when the screen first composes. A non-null value switches the
    // form to the "check order" branch.
    val pendingState = remember { mutableStateOf(prefs.getString("id", null)) }
    var pending by pendingState
    // Remembered once, so the id stays the same across recompositions. When a pending id exists it
    // is reused, so a resubmitted draft carries the same id as the earlier attempt; otherwise
    // newOrderId supplies one.
    val orderId by remember { mutableStateOf(pending ?: newOrderId()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // The delivery address is one JSON object. addressDetails, the governorate and the city below
    // are all derived from it on every recomposition, so replacing delivery updates all of them at
    // once.
    var delivery by remember { mutableStateOf(JSONObject()) }
    val address = addressDetails(delivery)
    val gov = delivery.optString("governorate")
    val city = delivery.optString("city")
    var notes by remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    var saved by remember { mutableStateOf(JSONArray()) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val quoteState = remember { mutableStateOf<CartQuote?>(null) }
    var quote by quoteState
    var confirm by remember { mutableStateOf(false) }
    val successState = remember { mutableStateOf<String?>(null) }
    var success by successState

    // The fixed preview quote is set only when previewPayment is true. The LaunchedEffect on cart
    // and code skips clearing it in that mode.
    LaunchedEffect(previewPayment) { if (previewPayment) quote = CartQuote(250.0, 0.0, 250.0) }

    // The region list is parsed from the bundled asset once per screen instance, not on every
    // recomposition.
    val regions = remember { JSONArray(context.assets.open("egypt.json").bufferedReader().use { it.readText() }) }
    // The governorate is matched against name_ar only, so an address must store the Arabic
    // governorate name to count as a known region. If nothing matches, region is null and ready
    // stays false.
    val region = (0 until regions.length()).map { regions.getJSONObject(it) }.firstOrNull { it.optString("name_ar") == gov }
    // Rebuilt on every recomposition from the products that appear in the cart. qty comes from the
    // cart map, which is always non-null here because of the containsKey filter.
    val items = JSONArray()
    products.filter { cart.containsKey(it.id) }.forEach { product ->
        items.put(
            JSONObject().put("id", product.id)
                .put("name", if (english) product.en else product.ar)
                .put("price", product.price)
                .put("qty", cart[product.id])
        )
    }
    // The draft snapshots the current form values on every recomposition. The dialog copies it
    // before showing it, so the confirmed data does not change after the user opens the review.
    val draft = OrderDraft(orderId, name, phone, address, gov, city, notes, code, items)
    // Every check must pass. The size comparison catches cart ids with no matching product: a cart
    // {a: 2, b: 1} with only product a loaded gives items.length() 1 against cart.size 2, so the
    // screen is not ready. Any unavailable product in the cart also blocks both buttons.
    val ready = draft.valid() &&
        structuredAddressValid(delivery) &&
        region != null &&
        cart.size == items.length() &&
        products.none { cart.containsKey(it.id) && it.unavailable }

    // Keyed on Unit, so the profile loads once per screen instance, and only when signed in. busy
    // disables Back and the inputs while it runs.
    LaunchedEffect(Unit) {
        if (backend?.session != null) {
            busy = true
            try {
                val p = backend.profile()
                if (p != null) {
                    name = p.optString("name")
                    phone = p.optString("phone")
                    // Starts with the profile's plain address text under legacy_address. A default
                    // saved address found below replaces the whole object.
                    delivery = JSONObject().put("legacy_address", p.optString("address"))
                    saved = p.optJSONArray("delivery_addresses") ?: JSONArray()
                    // Takes the first saved entry with isDefault true. It is copied through
                    // toString and parse so later edits to delivery do not change the object
                    // inside saved.
                    val a = (0 until saved.length()).map { saved.getJSONObject(it) }.firstOrNull { it.optBoolean("isDefault") }
                    if (a != null) delivery = JSONObject(a.toString())
                }
            } catch (e: Exception) {
                // Any failure leaves the fields as they were and shows this prompt. finally clears
                // busy on both the success and failure paths.
                message = t("بيانات الحساب ما اتحملتش. اكتب عنوان التوصيل.", "Profile could not load. Enter delivery details.")
            } finally {
                busy = false
            }
        }
    }
    // A changed cart or discount code invalidates the verified total.
    LaunchedEffect(cart, code) { if (!previewPayment) quote = null }

    Box(modifier = Modifier.fillMaxSize()) {
        // Bottom padding of 76.dp leaves room for the fixed action bar that the outer Box draws
        // over the bottom edge.
        Column(modifier = Modifier.fillMaxSize().padding(bottom = 76.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(t(if (paymentStep) "الدفع" else "التوصيل", if (paymentStep) "Payment" else "Delivery"), fontSize = 24.sp)
                TextButton(onClick = onBack, enabled = !busy) { Text(t("رجوع", "Back")) }
            }
            // After a successful order the form is replaced by the order id. The action bar is
            // hidden too, because its condition requires success to be null.
            if (success != null) {
                Text(t("طلبك اتسجل: ", "Your order was received: ") + success)
                Text(t("الدفع عند الاستلام.", "Cash on delivery."))
            } else if (backend?.session == null) {
                Text(t("سجل دخول الأول علشان تكمل طلبك.", "Sign in to continue your order."))
                Button(onClick = onAccount) { Text(t("تسجيل دخول", "Sign in")) }
            } else {
                // A stored pending id hides the delivery form. Only the lookup is offered;
                // lookUpOrder receives prefs and the state holders so it can clear the pending id
                // or report the result.
                if (pending != null) {
                    Text(t("في طلب محتاج نتأكد من حالته قبل طلب جديد: ", "An earlier order needs checking before a new order: ") + pending)
                    Button(onClick = {
                        busy = true
                        message = null
                        scope.launch { lookUpOrder(prefs, backend, onAccepted, pendingState, successState, english, messageState, busyState) }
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
                    // With zero or one saved address no picker is shown; a single saved address is
                    // used only if it is flagged isDefault. Each pick replaces delivery with a
                    // copy of that entry.
                    if (saved.length() > 1) {
                        for (i in 0 until saved.length()) {
                            val a = saved.getJSONObject(i)
                            TextButton(onClick = { delivery = JSONObject(a.toString()) }, enabled = !busy) {
                                SavedAddressLabel(a, english)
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
                    // Tapping anywhere on the card opens DeliveryAddressSheet, which sends every
                    // edit back through onChange.
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).clickable { addressSheet = true }.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row {
                            SeoIcon("pin", MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(t("عنوان التوصيل · تغيير", "Delivery address · Change"))
                                // Blank parts are dropped before joining with the Arabic comma. If
                                // all three parts are blank, the prompt to add an address is shown
                                // instead.
                                Text(listOf(gov, city, address).filter { it.isNotBlank() }.joinToString("، ").ifBlank { t("أضف عنوان التوصيل", "Add a delivery address") })
                            }
                        }
                    }
                    TextButton(onClick = { extraDetails = !extraDetails }) { Text(t("إضافة ملاحظة أو كود خصم", "Add a note or discount code")) }
                    if (extraDetails) {
                        // Input is cut to 2000 characters for notes and 50 for the code. Each
                        // accepted change to code also clears the quote through the effect on cart
                        // and code.
                        AccountInput(t("ملاحظات، اختياري", "Notes, optional"), notes, { notes = it.take(2000) }, busy)
                        AccountInput(t("كود الخصم، اختياري", "Discount code, optional"), code, { code = it.take(50) }, busy)
                    }
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(16.dp)) {
                        // This subtotal is computed locally by cartTotal. The payment step prefers
                        // the quote's figures when a quote exists.
                        Text(t("ملخص المنتجات: ", "Items subtotal: ") + cartTotal(products.filter { cart.containsKey(it.id) }, cart) + t(" ج.م", " EGP"))
                        Text(t("الإجمالي النهائي بيتأكد في الخطوة التالية", "The final total is verified in the next step"), fontSize = 12.sp)
                    }
                    Text(t("رسوم التوصيل على العميل وتُؤكد مع خدمة العملاء، غير مشمولة في إجمالي المنتجات.", "Delivery is paid by the customer, confirmed with support and excluded from the items total."), fontSize = 12.sp)
                }
                // This is a separate if, not an else branch of the pending check, so it depends
                // only on paymentStep.
                if (paymentStep) {
                    OutlinedButton(onClick = { paymentStep = false }) { Text(t("تعديل التوصيل", "Edit delivery")) }
                    Text(t("الدفع من خلال", "Payment method"), fontSize = 12.sp)
                    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(18.dp)) {
                        SeoIcon("bag", MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text(t("الدفع عند الاستلام", "Cash on delivery"))
                        Spacer(Modifier.weight(1f))
                        RadioButton(selected = true, onClick = {})
                    }
                    Text(t("ملخص الطلب", "Order summary"), fontSize = 20.sp)
                    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(t("المنتجات: ", "Items: ") + items.length())
                        // Each figure falls back to the local cartTotal when no quote is present;
                        // only the discount falls back to 0.0 instead.
                        Text(t("قبل الخصم: ", "Subtotal: ") + (quote?.subtotal ?: cartTotal(products.filter { cart.containsKey(it.id) }, cart)))
                        // The summary shows one discount: the code discount plus the campaign
                        // discount.
                        Text(t("الخصم: ", "Discount: ") + ((quote?.discount ?: 0.0) + (quote?.campaignDiscount ?: 0.0)))
                        HorizontalDivider()
                        Text(t("إجمالي المنتجات: ", "Items total: ") + (quote?.total ?: cartTotal(products.filter { cart.containsKey(it.id) }, cart)) + t(" ج.م", " EGP"))
                        Text(t("التوصيل على العميل، وتُؤكد رسومه مع خدمة العملاء.", "Delivery is paid by the customer. Confirm the fee with support."), fontSize = 12.sp)
                    }
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                message?.takeIf { it.isNotEmpty() }?.let { Text(it) }
            }
        }
        // The action bar appears only for a signed-in user with no pending order and no success
        // id.
        if (backend?.session != null && pending == null && success == null) {
            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(vertical = 12.dp)) {
                if (paymentStep) {
                    // A quote is required. It is cleared whenever the cart or code changes, which
                    // forces a fresh quote before placing the order. Address edits do not
                    // clear it.
                    Button(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = quote != null && ready && !busy, shape = RoundedCornerShape(12.dp)) {
                        Text(t("مراجعة وإرسال الطلب", "Review and place order"))
                    }
                } else {
                    // busy is set before launching, so the button is disabled on the next
                    // recomposition. refreshQuote receives the cart, the code holder and the quote
                    // and step holders, so it can store the quote and move the screen to the
                    // payment step.
                    Button(onClick = {
                        busy = true
                        message = null
                        scope.launch { refreshQuote(backend, cart, codeState, quoteState, paymentStepState, english, messageState, busyState) }
                    }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = ready && !busy, shape = RoundedCornerShape(12.dp)) {
                        Text(t("متابعة إلى الدفع", "Continue to payment"))
                    }
                }
            }
        }
    }
    if (locationSheet) LocationHelpSheet(english) { locationSheet = false }
    // Edits from the sheet replace delivery immediately, whether or not the sheet's confirm button
    // is used.
    if (addressSheet) DeliveryAddressSheet(delivery, english, busy, { addressSheet = false }, { delivery = it })
    if (confirm && quote != null) {
        // The items array is deep-copied through its JSON text, so the dialog and the submission
        // never share the live items list.
        val reviewed = draft.copy(items = JSONArray(draft.items.toString()))
        // The non-null assertion is covered by the quote != null check in the enclosing if. The
        // quote is captured here so the value passed to submitCheckout matches the one shown in
        // the dialog.
        val approved = quote!!
        val user = backend?.session?.userId
        // Confirm closes the dialog before launching, so it cannot be tapped again while the
        // submission runs. Edit only closes the dialog and leaves the form untouched.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    busy = true
                    message = null
                    scope.launch { submitCheckout(prefs, reviewed, user, backend, approved, onAccepted, pendingState, successState, english, messageState, busyState) }
                }, enabled = !busy) { Text(t("تأكيد", "Confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(t("تعديل", "Edit")) } },
            title = { Text(t("تأكيد الطلب", "Confirm order")) },
            text = { CheckoutContent(reviewed, reviewed.items, approved, english) }
        )
    }
}

// Picks the English or the Arabic text for the checkout screen.
private fun t(english: Boolean, ar: String, en: String): String = if (english) en else ar

// Requests a quote for the cart with the entered coupon code and moves on to the payment step.
private fun applyCouponCode(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, backend: CustomerBackend, cart: Map<String, Int>, code: MutableState<String>, quote: MutableState<CartQuote?>, paymentStep: MutableState<Boolean>, english: Boolean) {
    // busy is raised and the message cleared before launching, so any earlier error disappears
    // while the request runs.
    busy.value = true
    message.value = ""
    scope.launch {
        // On success the quote is stored and the payment step opened. On failure the exception
        // message is shown, or the localized coupon text if the message is null. busy is cleared
        // on both paths.
        runCatching { backend.quote(cart, code.value) }.onSuccess {
            quote.value = it
            paymentStep.value = true
        }.onFailure { message.value = it.message ?: t(english, "تعذر تفعيل الكوبون.", "Coupon could not be applied.") }
        busy.value = false
    }
}

// Looks up the order that is still waiting in the local preferences.
private fun resumePendingOrder(scope: CoroutineScope, busy: MutableState<Boolean>, prefs: SharedPreferences, backend: CustomerBackend, onAccepted: (String) -> Unit, pending: MutableState<String>, success: MutableState<String>, english: Boolean, message: MutableState<String>) {
    busy.value = true
    scope.launch {
        // A null lookup result, or a result without an id, ends in onFailure, which shows the
        // exception message or the localized fallback. On success the found id is stored as the
        // success id and passed to onAccepted.
        runCatching { backend.findOrder(pending.value)!!.getString("id") }.onSuccess { id ->
            pending.value = ""
            success.value = id
            onAccepted(id)
        }.onFailure { message.value = it.message ?: t(english, "لم يتم إنشاء الطلب.", "Order was not created.") }
        busy.value = false
    }
}

@Composable
private fun RowScope.SavedAddressLabel(address: JSONObject, english: Boolean) {
    // label falls back to the address's name when label is missing. The RowScope receiver lets it
    // run inside a TextButton's content lambda.
    Text("${if (english) "Use: " else "استخدم: "}${address.optString("label", address.optString("name"))} · ${address.optString("city")}")
}

@Composable
private fun ConfirmOrderButton(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    reviewed: OrderDraft,
    user: String,
    backend: CustomerBackend,
    approved: CartQuote,
    onAccepted: (String) -> Unit,
    english: Boolean,
    confirm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    pending: MutableState<String>,
    success: MutableState<String>
) {
    // The click lambda is remembered and rebuilt only when one of the listed inputs changes. The
    // state holders are not keys; they are read through .value when the click runs.
    val onClick = remember(scope, prefs, reviewed, user, backend, approved, onAccepted, english) { { confirm(scope, confirm, busy, message, prefs, reviewed, user, backend, approved, onAccepted, pending, success, english) } }
    TextButton(onClick) { Text(if (english) "Place order" else "أرسل الطلب") }
}

/**
 * Closes the dialog, raises busy and clears the message before launching. After submitOrder, the
 * returned id is stored as the success id and passed to onAccepted, or the error text is shown.
 * busy is cleared either way.
 */
private fun confirm(scope: CoroutineScope, confirm: MutableState<Boolean>, busy: MutableState<Boolean>, message: MutableState<String>, prefs: SharedPreferences, reviewed: OrderDraft, user: String, backend: CustomerBackend, approved: CartQuote, onAccepted: (String) -> Unit, pending: MutableState<String>, success: MutableState<String>, english: Boolean) {
    confirm.value = false
    busy.value = true
    message.value = ""
    scope.launch {
        runCatching { backend.submitOrder(reviewed, approved, user).getString("id") }.onSuccess { id ->
            pending.value = ""
            success.value = id
            onAccepted(id)
        }.onFailure { message.value = it.message ?: if (english) "Order was not created." else "لم يتم إنشاء الطلب." }
        busy.value = false
    }
}

// Body of the customer checkout review: the scrollable column with the buyer's
// details, the items, and the totals.
@Composable
private fun CheckoutContent(
    draft: OrderDraft,
    items: JSONArray,
    quote: CartQuote,
    english: Boolean
) {
    // The content scrolls on its own because the dialog's text slot has a fixed size and a long
    // item list would not fit.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("${draft.name} · ${draft.phone}")
        // The three parts are joined without filtering, unlike the address line on the checkout
        // screen.
        Text(
            listOf(draft.governorate, draft.city, draft.address).joinToString("، ")
        )
        // getString and getInt require name and qty on every item; the items built in
        // CustomerCheckout always set both.
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            Text("${item.getString("name")} × ${item.getInt("qty")}")
        }
        Text(
            t(english, "قبل الخصم: ", "Subtotal: ") +
                quote.subtotal
        )
        Text(
            t(english, "الخصم: ", "Discount: ") +
                (quote.discount + quote.campaignDiscount)
        )
        Text(
            t(
                english,
                "إجمالي المنتجات بدون التوصيل: ",
                "Items total excluding delivery: "
            ) + quote.total +
                t(
                    english,
                    " ج.م، عند الاستلام",
                    " EGP, cash on delivery"
                )
        )
        // The notes are shown as entered, even when empty.
        Text(draft.notes)
    }
}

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
  // Whether the sheet is open is local to this control; the chosen key goes back only through
  // onChange.
  var open by remember { mutableStateOf(false) }
  Text(label, fontSize = 12.sp)
  OutlinedButton(
    onClick = { open = true },
    modifier = Modifier.fillMaxWidth(),
    enabled = enabled,
  ) {
    // Shows the title of the option whose key equals value. If none matches, value itself is
    // shown, and the label when value is empty. For example, with options [("cai", "Cairo")],
    // value "cai" shows Cairo and value "giza" shows giza.
    Text(options.firstOrNull { it.first == value }?.second ?: value.ifEmpty { label })
  }
  if (open) {
    ModalBottomSheet(onDismissRequest = { open = false }) {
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
        // Picking calls onChange first and then closes the sheet, so the caller gets the key
        // before the sheet closes.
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryAddressSheet(
    value: JSONObject,
    english: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onChange: (JSONObject) -> Unit
) {
    // Wraps the address fields in a modal sheet. Dismissing by swipe or by tapping outside calls
    // the same onDismiss as the confirm button.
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
    // Scrolls so the structured fields and the button stay reachable on short screens.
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
        // The button only closes the sheet; every field change has already gone to the caller
        // through onChange. Because of that, the checkout's ready check repeats
        // structuredAddressValid on its own delivery value.
        Button(
            onClick = onDismiss,
            enabled = valid,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (english) "Use this address" else "استخدم العنوان ده") }
        Spacer(Modifier.height(24.dp))
    }
}
