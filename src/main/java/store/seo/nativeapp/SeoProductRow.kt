/*
 * Draws one product as a Compose list row, and also provides a price formatter and a placeholder
 * offer card. SeoProductRow uses the english flag to choose English or Arabic text. It keeps the
 * outer row left to right while letting the text column follow the language. Taps on the row go to
 * onOpen, and taps on the small round button over the image go to onAdd. When activeProductOffers
 * reports an offer, the row adds a struck-through old price and a saving chip, and money formats
 * every amount. OfferBannerPlaceholder is a separate fixed-size card with preview-only wording.
 */
package store.seo.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SeoProductRow(
    p: Product,
    english: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
) {
    // Only the text column uses this direction; the row around it is pinned to Ltr below.
    val direction = if (english) LayoutDirection.Ltr else LayoutDirection.Rtl
    val surface = MaterialTheme.colorScheme.surface
    val ink = MaterialTheme.colorScheme.onSurface
    val brand = MaterialTheme.colorScheme.primary
    // The product is wrapped in a one-element list, so the row counts as on sale exactly when
    // activeProductOffers returns anything for that list.
    val onSale = activeProductOffers(listOf(p)).isNotEmpty()

    Column(
        modifier = Modifier.fillMaxWidth().background(surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row itself is always laid out left to right; only the text column follows the language.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The min height of 142dp keeps short rows the same height as the offer card below.
            // The clickable sits before the padding, so the padded area also opens the product.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 142.dp)
                    .clickable(onClick = onOpen)
                    .padding(horizontal = 8.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 106dp box is 6dp larger than the 100dp image, which leaves room for the add
                // button to sit over the image's bottom-start corner.
                Box(Modifier.size(106.dp), contentAlignment = Alignment.TopStart) {
                    ProductImage(
                        p.image,
                        if (english) p.en else p.ar,
                        Modifier.size(100.dp).clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFF8F8F9)),
                        ContentScale.Fit,
                    )
                    // Keying remember on english and p keeps the same lambda instance across
                    // recompositions and rebuilds it only when the language or product changes.
                    // The spoken label then always matches the shown name.
                    val addDescription: SemanticsPropertyReceiver.() -> Unit = remember(english, p) {
                        {
                            contentDescription =
                                if (english) "Add ${p.en} to cart" else "أضف ${p.ar} للسلة"
                        }
                    }
                    // The 44dp touch area is larger than the 32dp circle inside it. When
                    // p.unavailable is true the clickable is disabled, so onAdd is not called and
                    // the circle turns grey with a minus sign.
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .size(44.dp)
                            .semantics(properties = addDescription)
                            .clickable(enabled = !p.unavailable, onClick = onAdd),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier.size(32.dp).clip(CircleShape)
                                .background(if (p.unavailable) Color(0xFFB8B8B8) else brand)
                                .border(2.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (p.unavailable) "−" else "+",
                                color = Color.White,
                                fontSize = 24.sp,
                                lineHeight = 28.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Inside this provider, Alignment.Start means left for English and right for
                // Arabic, even though the surrounding row stays Ltr.
                CompositionLocalProvider(LocalLayoutDirection provides direction) {
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // The title is cut to two lines with an ellipsis. textAlign is set
                        // explicitly to Left or Right instead of Start, so alignment does not
                        // depend on the inherited direction.
                        Text(
                            if (english) p.en else p.ar, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            textAlign = if (english) TextAlign.Left else TextAlign.Right,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        val desc = if (english) p.descriptionEn else p.descriptionAr
                        // Blank descriptions (empty or whitespace only) are skipped completely, so
                        // the 5dp spacing does not leave an empty gap between the title and the
                        // price.
                        if (desc.isNotBlank()) {
                            Text(
                                desc, fontSize = 12.sp,
                                color = ink.copy(alpha = 0.5f), lineHeight = 18.sp,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                                textAlign = if (english) TextAlign.Left else TextAlign.Right,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // FlowRow moves the old price and the saving chip to a new line when the
                        // column is too narrow, instead of squeezing them next to the current
                        // price.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(money(english, p.price), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            if (onSale) {
                                // When onSale is true, this code expects oldPrice to be set.
                                Text(
                                    money(english, p.oldPrice!!), fontSize = 12.sp,
                                    color = ink.copy(alpha = 0.4f),
                                    textDecoration = TextDecoration.LineThrough,
                                )
                                // The saving is oldPrice minus price. For example, 120.0 and 95.0
                                // give "Save 25 EGP", and 20.0 and 12.5 give "Save 7.50 EGP".
                                Text(
                                    (if (english) "Save " else "خصم ") +
                                        money(english, p.oldPrice!! - p.price),
                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                    color = brand,
                                    modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                        .background(brand.copy(alpha = 0.14f))
                                        .padding(horizontal = 7.dp, vertical = 1.dp),
                                )
                            }
                        }
                        // The sold-out note appears below the prices, while the greyed add button
                        // in the image corner signals the same state.
                        if (p.unavailable) {
                            Text(
                                if (english) "Sold out" else "نفد",
                                fontSize = 12.sp,
                                color = ink.copy(alpha = 0.5f),
                            )
                        }
                    }
                }
            }
        }
        // The divider is inside the outer Column and after the row, so each row ends with its own
        // faint separator.
        HorizontalDivider(color = ink.copy(alpha = 0.06f))
    }
}

/**
 * Whole amounts are printed without decimals, and any other amount gets two decimals. For example,
 * 25.0 becomes "25 EGP" and 12.5 becomes "12.50 EGP". The currency suffix follows the language
 * flag.
 */
internal fun money(english: Boolean, n: Double): String =
    (if (n % 1.0 == 0.0) n.toInt().toString() else String.format("%.2f", n)) +
        if (english) " EGP" else " ج.م"

@Composable
fun OfferBannerPlaceholder(english: Boolean) {
    // The card has a fixed size of 300 by 142dp with a dark-to-gold gradient. SpaceBetween places
    // the three labels at the top, the middle and the bottom.
    Column(
        modifier = Modifier
            .width(300.dp).height(142.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF382C16), Color(0xFFB9954E))))
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // The small top label marks the card as a preview rather than real content.
        Text(
            if (english) "PLACEHOLDER · PREVIEW ONLY" else "صورة مؤقتة · معاينة فقط",
            color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp,
        )
        Text(
            if (english) "Your offer artwork here" else "صورة عرضك هنا",
            color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            if (english) "Not a real offer" else "ليست عرضاً حقيقياً",
            color = Color.White, fontSize = 12.sp,
        )
    }
}
