/*
 * Draws the home screen's list cells and product images. ProductImage reads bytes on the IO
 * dispatcher from an app asset, an inline base64 data URI or an https URL and decodes them into a
 * bitmap, drawing nothing until that succeeds. Each item function takes a list and an index, picks
 * that element and lays it out, passing clicks to the caller's callbacks and choosing Arabic or
 * English text through localized.
 */
package store.seo.nativeapp

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a file:///android_asset/, data:image/ or https:// image; it stays blank while loading and
 * when the source can't be read.
 */
@Composable
fun ProductImage(source: String, contentDescription: String?, modifier: Modifier, contentScale: ContentScale) {
    val context = LocalContext.current
    // produceState restarts the load whenever source changes, cancelling a load still running for
    // the old source.
    val image by produceState<ImageBitmap?>(null, source) {
        value = withContext(Dispatchers.IO) {
            // runCatching turns any failed read or decode into null, so a bad asset path,
            // malformed base64 or network error just leaves the box empty.
            runCatching {
                val bytes = when {
                    source.startsWith("file:///android_asset/") ->
                        context.assets.open(source.removePrefix("file:///android_asset/")).use { it.readBytes() }
                    // Everything after the first comma is decoded, so the media type and encoding
                    // marker before it are ignored.
                    source.startsWith("data:image/") -> Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                    source.startsWith("https://") -> URL(source).openStream().use { it.readBytes() }
                    else -> null
                }
                // decodeByteArray returns null for bytes that are not an image, which also leaves
                // the box blank.
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }.getOrNull()
        }
    }
    // The Box keeps the modifier's size while blank, so layout does not shift when the image
    // arrives.
    Box(modifier) {
        image?.let { Image(it, contentDescription, Modifier.matchParentSize(), contentScale = contentScale) }
    }
}

@Composable
fun categoryItem(
    categories: List<Triple<String, String, String>>,
    index: Int,
    onCategory: (String) -> Unit,
    surface: Color,
    line: Color,
    gold: Color,
    english: Boolean
) {
    // Each triple holds the id, the Arabic name and the English name; the id goes to onCategory.
    // The index must lie inside the list, or this throws.
    val category = categories[index]
    Column(
        Modifier.width(76.dp).clickable { onCategory(category.first) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            Modifier.size(60.dp).clip(CircleShape).background(surface).border(1.dp, line, CircleShape),
            contentAlignment = Alignment.Center
        ) { SeoIcon(if (category.first == "giftset") "tag" else "bottle", gold, Modifier.size(26.dp)) }
        Text(localized(english, category.second, category.third), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun bannerItem(banners: List<OfferBanner>, index: Int, english: Boolean) {
    val banner = banners[index]
    val title = localized(english, banner.ar, banner.en)
    // The dark background shows through while the image loads or when it cannot be read.
    Box(Modifier.width(300.dp).height(142.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF382C16))) {
        // Drawn first, so the title text sits on top of the image.
        ProductImage(banner.image, title, Modifier.width(300.dp).height(142.dp), ContentScale.Crop)
        // Pinned to the bottom-left corner with 14 dp of padding.
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.BottomStart).padding(14.dp))
    }
}

@Composable
fun featuredItem(
    featured: List<Product>,
    index: Int,
    surface: Color,
    line: Color,
    onProduct: (Product) -> Unit,
    english: Boolean,
    gold: Color
) {
    val product = featured[index]
    Column(
        Modifier.width(150.dp).clip(RoundedCornerShape(14.dp)).background(surface)
            .border(1.dp, line, RoundedCornerShape(14.dp)).clickable { onProduct(product) }.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The localized name doubles as the image's content description.
        ProductImage(product.image, localized(english, product.ar, product.en), Modifier.size(130.dp), ContentScale.Fit)
        Text(localized(english, product.ar, product.en), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The price is formatted by money in the current language.
        Text(money(english, product.price), color = gold, fontSize = 12.sp)
    }
}

@Composable
fun productItem(products: List<Product>, index: Int, english: Boolean, onProduct: (Product) -> Unit, onAdd: (Product) -> Unit) {
    val product = products[index]
    // Delegates to SeoProductRow, binding this product into the open and add callbacks.
    SeoProductRow(product, english, { onProduct(product) }, { onAdd(product) })
}
