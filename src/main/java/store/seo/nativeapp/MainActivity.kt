/*
 * Starts the app and composes the whole store. MainActivity picks a backend, a preview fixture
 * when the intent asks for one and otherwise the live customer backend with its session in
 * SharedPreferences, and passes it to StoreApp. StoreApp owns the app-wide state: catalog,
 * banners, cart, current tab, session and a revision counter. It loads the catalog and banners in
 * launched effects and switches the main area on the tab string, while a bottom bar changes tabs.
 * The cart maps product id to quantity; add grows it and accepted checkouts shrink it, and screens
 * get the state holders and callbacks they need.
 */
package store.seo.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A preview mode (banner, payment, orders or popup) runs on the fixture backend, offline.
        val mode = intent?.getStringExtra(PREVIEW_MODE).orEmpty()
        // One transport serves both the backend and its order-notice sender.
        val transport = HttpBackendTransport()
        // The live backend is built only when previewWorkflowBackend returns null for this mode.
        val backend = previewWorkflowBackend(mode) ?: CustomerBackend(
            PreferencesSessionStore(getSharedPreferences("seo-session", MODE_PRIVATE)),
            transport,
            BackendOrderNoticeSender(transport)
        )
        // In the orders preview, onCreate blocks until backend.orders() returns; every other mode
        // passes null.
        val previewRows = if (mode == "orders") runBlocking { backend.orders() } else null
        // Any device language other than English gets the Arabic text.
        val english = Locale.getDefault().language == "en"
        setContent { StoreApp(this, backend, mode, english, previewRows) }
    }

    /** The blocking anonymous GET of /rest/v1/<path>; call it off the main thread. */
    fun request(path: String): JSONArray =
        JSONArray(runBlocking { HttpBackendTransport().execute(BackendRequest("/rest/v1/$path")) })

    companion object {
        const val PREVIEW_MODE = "preview_mode"
    }
}

@Composable
fun PageTitle(text: String) {
    // The large bold heading shared by the screens.
    Text(text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}

/** The items subtotal: each product's price times its quantity in the cart. */
fun cartTotal(products: List<Product>, cart: Map<String, Int>): Double =
    products.sumOf { it.price * (cart[it.id] ?: 0) }

@Composable
fun StoreApp(activity: MainActivity, backend: CustomerBackend, mode: String, english: Boolean, previewRows: JSONArray?) {
    fun t(ar: String, en: String) = localized(english, ar, en)
    // Any non-empty mode counts as a preview, and previews skip the splash.
    val preview = mode.isNotEmpty()
    val splash = remember { mutableStateOf(!preview) }
    val catalog = remember { mutableStateOf(Pair(emptyList<Category>(), emptyList<Product>())) }
    val catalogError = remember { mutableStateOf("") }
    val banners = remember { mutableStateOf(emptyList<OfferBanner>()) }
    // The payment preview opens on the cart and the orders preview on the orders tab; everything
    // else starts at home.
    val tab = remember { mutableStateOf(when (mode) { "payment" -> "cart"; "orders" -> "orders"; else -> "home" }) }
    val listTitle = remember { mutableStateOf("") }
    // The filter for the list tab, stored as a function value that open replaces.
    val listed = remember { mutableStateOf<(Product) -> Boolean>({ true }) }
    val query = remember { mutableStateOf("") }
    val cart = remember { mutableStateOf(mapOf<String, Int>()) }
    // Seeded from the backend's stored session, so a saved sign-in shows at once.
    val session = remember { mutableStateOf(backend.session) }
    val accountMessage = remember { mutableStateOf("") }
    // Bumped on every session change, whether it comes from watchSession or the account screen;
    // the orders screen receives it so it can tell when the session changed.
    val revision = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { splashDelay(preview, splash) }
    LaunchedEffect(Unit) {
        try {
            // Read on the IO dispatcher; on failure the catalog stays as two empty lists and home
            // shows the error above them.
            catalog.value = withContext(Dispatchers.IO) { loadCatalog(activity.assets, preview, activity) }
        } catch (_: Exception) {
            catalogError.value = t("المنتجات ما اتحملتش. راجع الإنترنت.", "Products could not load. Check the connection.")
        }
    }
    LaunchedEffect(Unit) { loadOfferBanners(preview, activity, banners) }
    // Keyed on the backend, so a new backend instance restarts the watcher.
    LaunchedEffect(backend) { watchSession(backend, { revision.intValue++ }, session, english, accountMessage) }
    val products = catalog.value.second
    fun add(product: Product) {
        // Unavailable products are ignored; otherwise the quantity goes up by one, so cart {a: 2}
        // becomes {a: 3} and a new product enters at 1.
        if (!product.unavailable) cart.value = cart.value + (product.id to (cart.value[product.id] ?: 0) + 1)
    }
    // Sets the title and filter before switching tabs, so the list tab never composes with the
    // previous filter.
    fun open(title: String, filter: (Product) -> Boolean) {
        listTitle.value = title
        listed.value = filter
        tab.value = "list"
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Nothing else is composed while the splash shows; return@Surface skips the tabs and
            // the bar.
            if (splash.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("SÉO Store", fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }
                return@Surface
            }
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                    // Any tab value not matched below, including account, falls to the account
                    // screen. A checkout's accepted map removes those product ids from the cart
                    // entirely, whatever their quantity.
                    when (tab.value) {
                        "home" -> {
                            Column {
                                if (catalogError.value.isNotEmpty()) Text(catalogError.value, color = MaterialTheme.colorScheme.error)
                                CleanStoreHome(
                                    products,
                                    catalog.value.first.map { Triple(it.id, it.ar, it.en) },
                                    english,
                                    light = true,
                                    onProduct = { product -> open(localized(english, product.ar, product.en)) { it.id == product.id } },
                                    onCategory = { key ->
                                        val category = catalog.value.first.firstOrNull { it.id == key }
                                        open(category?.let { localized(english, it.ar, it.en) } ?: key) { it.category == key }
                                    },
                                    onSearch = { tab.value = "search" },
                                    onAdd = ::add,
                                    previewBanner = mode == "banner",
                                    banners = banners.value
                                )
                            }
                        }
                        "search", "list" -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (tab.value == "search") {
                                PageTitle(t("بحث", "Search"))
                                AccountInput(t("اسم المنتج", "Product name"), query.value, { query.value = it }, false)
                            } else {
                                PageTitle(listTitle.value)
                            }
                            // Search matches the trimmed query case-insensitively against either
                            // name, so "oud " matches "Royal Oud" and a blank query shows every
                            // product; the list tab applies the stored filter instead. Both are
                            // sorted the same way, with the id breaking ties.
                            val shown = products.filter {
                                if (tab.value == "search") {
                                    query.value.isBlank() || listOf(it.ar, it.en).any { name -> name.contains(query.value.trim(), ignoreCase = true) }
                                } else {
                                    listed.value(it)
                                }
                            }.sortedWith(ThenByIdComparator(ProductSortComparator()))
                            // Shown above the empty LazyColumn when no product passes the filter.
                            if (shown.isEmpty()) Text(t("مفيش منتجات.", "No products."))
                            LazyColumn {
                                // Tapping a product opens a one-item list filtered by its id.
                                items(shown.size) { i -> productItem(shown, i, english, { product -> open(localized(english, product.ar, product.en)) { it.id == product.id } }, ::add) }
                            }
                        }
                        "cart" -> CustomerCheckout(
                            backend, english, products, cart.value,
                            onBack = { tab.value = "home" },
                            onAccount = { tab.value = "account" },
                            onAccepted = { accepted -> cart.value = cart.value - accepted.keys },
                            previewPayment = mode == "payment"
                        )
                        "orders" -> Column(Modifier.verticalScroll(rememberScrollState())) {
                            PageTitle(t("طلباتي", "My orders"))
                            // The orders screen gets the revision and the preview rows, which stay
                            // null outside the orders preview.
                            CustomerOrders(backend, english, revision.intValue, previewRows)
                        }
                        "chat" -> CustomerChat(backend, english) { tab.value = "account" }
                        "policy" -> Column(Modifier.verticalScroll(rememberScrollState())) {
                            // The policy screen returns to the account tab, not home.
                            TextButton(onClick = { tab.value = "account" }) { Text(t("رجوع لحسابي", "Back to account")) }
                            StorePolicy(english)
                        }
                        else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                            // The account screen shares this session and message state, and a
                            // session change there bumps the revision.
                            CustomerAccount(
                                backend, english, cart.value, session, accountMessage,
                                onSessionChanged = { revision.intValue++ },
                                onChat = { tab.value = "chat" },
                                onPolicy = { tab.value = "policy" }
                            )
                        }
                    }
                    // Composed once, outside the tabs, so a closed popup stays closed on every tab.
                    CustomerPromoPopup(activity, english, preview, forcePreview = mode == "popup")
                }
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 8.dp)) {
                    // Counts units, not products: {a: 2, b: 1} labels the tab "Cart (3)", and an
                    // empty cart shows no count.
                    val count = cart.value.values.sum()
                    // Each triple gives the tab key, the icon name and the label.
                    listOf(
                        Triple("home", "home", t("الرئيسية", "Home")),
                        Triple("search", "search", t("بحث", "Search")),
                        Triple("cart", "cart", t("السلة", "Cart") + if (count > 0) " ($count)" else ""),
                        Triple("orders", "orders", t("طلباتي", "Orders")),
                        Triple("account", "person", t("حسابي", "Account"))
                    ).forEach { (key, icon, label) ->
                        val color = if (tab.value == key) Color(0xFF9B7933) else MaterialTheme.colorScheme.onSurface.copy(alpha = .6f)
                        // Every tab gets an equal share of the width, and the selected tab is
                        // drawn in the accent color.
                        Column(
                            Modifier.weight(1f).clickable { tab.value = key },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            SeoIcon(icon, color)
                            Text(label, color = color, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
