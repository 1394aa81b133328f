/*
 * Builds the store's home screen as a single lazy column. The sections run in order: search bar,
 * hero card, category grid and category row, optional offer banners, a best-seller row, up to
 * eight products and a footer. The screen never navigates on its own. Every tap is passed to the
 * callbacks it receives, and every section is derived afresh from the arguments on each
 * composition, with no state of its own. Two filters sit beside it: one keeps products with a real
 * markdown, and one checks offer-banner image links against a fixed storage folder.
 */
package store.seo.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI

/**
 * In each category triple, first is the key that is matched against Product.category and passed to
 * onCategory; second and third are the two labels given to localized along with english. onAdd
 * defaults to doing nothing, and both banner sections are off unless their arguments are set.
 */
@Composable
fun CleanStoreHome(
  products: List<Product>,
  categories: List<Triple<String, String, String>>,
  english: Boolean,
  light: Boolean,
  onProduct: (Product) -> Unit,
  onCategory: (String) -> Unit,
  onSearch: () -> Unit,
  onAdd: (Product) -> Unit = {},
  previewBanner: Boolean = false,
  banners: List<OfferBanner> = emptyList(),
) {
  val ink = MaterialTheme.colorScheme.onBackground
  val surface = MaterialTheme.colorScheme.surface
  // Accent and border colours follow the light flag rather than the Material colour scheme, so
  // they must be kept consistent with the theme by the caller.
  val gold = if (light) Color(0xFF9B7933) else Color(0xFFE4C570)
  val line = if (light) Color(0xFFE9EBEF) else Color(0xFF3C3527)
  // Only products with a featuredRank are kept, sorted by ascending rank with ties broken by id;
  // ranks 2, 1, 1 with ids b, c, a come out as a, c, b.
  val featured = products.filter { it.featuredRank != null }.sortedWith(compareBy<Product>{it.featuredRank}.thenBy{it.id})
  LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    item {
      Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface).border(1.dp,line,RoundedCornerShape(12.dp)).clickable(onClick=onSearch).padding(horizontal=16.dp, vertical=15.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
        SeoIcon("search", gold); Spacer(Modifier.width(10.dp)); Text(localized(english,"بتدور على إيه؟","What are you looking for?"), color=ink.copy(.45f), fontSize=14.sp)
      }
    }
    item {
      Column(Modifier.fillMaxWidth().heightIn(min=155.dp).clip(RoundedCornerShape(18.dp)).background(Brush.linearGradient(listOf(Color(0xFF6F511A),Color(0xFFC5A15B)))).clickable(onClick=onSearch).padding(20.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Text("SÉO Store", color=Color.White.copy(.8f), fontSize=12.sp)
        Text(localized(english,"اختيارات تشبهك","Find your signature"), color=Color.White, fontSize=25.sp, fontWeight=FontWeight.Bold)
        Text(localized(english,"برفانات، هدايا وإكسسوارات","Perfumes, gifts and accessories"), color=Color.White, fontSize=13.sp)
      }
    }
    item {
      Text(localized(english,"تسوق من SÉO Store","Shop SÉO Store"), fontSize=20.sp, fontWeight=FontWeight.Bold)
      Spacer(Modifier.height(12.dp))
      Column(verticalArrangement=Arrangement.spacedBy(8.dp)) {
        // take(4) then chunked(2) gives at most two rows of at most two cards; three categories
        // give a second row with a single card.
        categories.take(4).chunked(2).forEachIndexed { chunkIndex, rowItems ->
          Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
            rowItems.forEachIndexed { index, category ->
              val color = listOf(Color(0xFFB18A36),Color(0xFF8F75B6),Color(0xFF4C9B83),Color(0xFFBF7883))[chunkIndex*2+index]
              // An exact "giftset" key is checked before the substring test, so it gets the tag
              // icon even if it also contained "spray"; any other key falls back to the bottle.
              val categoryIcon = when {
                category.first == "giftset" -> "tag"
                category.first.contains("spray") -> "spray"
                else -> "bottle"
              }
              Row(Modifier.weight(1f).heightIn(min=90.dp).clip(RoundedCornerShape(14.dp)).background(surface).clickable{ onCategory(category.first) }.padding(10.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(color.copy(.12f)),contentAlignment=Alignment.Center){ SeoIcon(categoryIcon,color,Modifier.size(22.dp)) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(3.dp)){
                  Text(localized(english,category.second,category.third), fontSize=13.sp, fontWeight=FontWeight.SemiBold, maxLines=1)
                  // The count scans the whole product list once per card on every composition,
                  // including products not shown in the eight-item list below.
                  Text("${products.count{it.category==category.first}}${localized(english," منتج"," products")}", color=ink.copy(.5f), fontSize=11.sp)
                }
              }
            }
          }
        }
      }
    }
    // Unlike the grid above, this horizontal row lists every category, with each cell drawn by
    // categoryItem.
    item { Column(verticalArrangement=Arrangement.spacedBy(12.dp)) { Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.Top){Text(localized(english,"اختار قسمك","Choose your category"),fontSize=18.sp,fontWeight=FontWeight.Bold);Text(localized(english,"عرض الكل","View all"),modifier=Modifier.clickable(onClick=onSearch),color=gold,fontSize=12.sp)}; LazyRow(horizontalArrangement=Arrangement.spacedBy(18.dp)) { items(categories.size){ i -> categoryItem(categories,i,onCategory,surface,line,gold,english) } } } }
    // The offers section is added only when at least one banner is supplied.
    if (banners.isNotEmpty()) item { Column(verticalArrangement=Arrangement.spacedBy(12.dp)){ Text(localized(english,"العروض","Offers"),fontSize=20.sp,fontWeight=FontWeight.Bold); LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)){ items(banners.size){ i->bannerItem(banners,i,english) } } } }
    // The placeholder section depends only on previewBanner, so it can appear alongside real
    // banners.
    if (previewBanner) item { Column(verticalArrangement=Arrangement.spacedBy(12.dp)){ Text(localized(english,"عروض اليوم","Today's offers"),fontSize=20.sp,fontWeight=FontWeight.Bold); LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)){ item{OfferBannerPlaceholder(english)} } } }
    // Both "View all" links and the search bar call onSearch; none of them opens a category.
    if (featured.isNotEmpty()) { item { Column(verticalArrangement=Arrangement.spacedBy(12.dp)) { Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text(localized(english,"الأكثر مبيعًا","Best sellers"),fontSize=20.sp,fontWeight=FontWeight.Bold);TextButton(onClick=onSearch){Text(localized(english,"عرض الكل","View all"),color=gold,fontSize=12.sp)}}; LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)) { items(featured.size){ i -> featuredItem(featured,i,surface,line,onProduct,english,gold) } } } } }
    item { Text(localized(english,"من مجموعتنا","From our collection"),fontSize=20.sp,fontWeight=FontWeight.Bold) }
    // The first eight products are taken in the order given, with no availability or featured
    // filtering here.
    val shownProducts = products.take(8)
    items(shownProducts.size){ i-> productItem(shownProducts,i,english,onProduct,onAdd) }
    item { Text(localized(english,"SÉO Store · اختيارات على ذوقك","SÉO Store · Your everyday choices"), modifier=Modifier.padding(vertical=4.dp),color=ink.copy(.4f),fontSize=11.sp) }
  }
}
/**
 * A product counts as an offer only if it is available, its price is finite and not negative, and
 * oldPrice is present, finite and strictly higher. For example, price 80 with old 100 is kept, old
 * 80 is dropped, and a NaN price is dropped by isFinite.
 */
fun activeProductOffers(products: List<Product>): List<Product> =
  products.filter { product ->
    val previousPrice = product.oldPrice
    !product.unavailable &&
      product.price.isFinite() &&
      product.price >= 0.0 &&
      previousPrice != null &&
      previousPrice.isFinite() &&
      previousPrice > product.price
  }

// Accepts only plain https links into the public offer-banner storage folder.
fun validOfferBannerUrl(url: String): Boolean =
  runCatching {
    // A malformed string makes the URI constructor throw, and runCatching turns that into false.
    val uri = URI(url)
    // Port -1 means no port was written, so even an explicit :443 is rejected. The host must match
    // exactly, and user info, query and fragment must all be absent.
    uri.scheme == "https" &&
      uri.host == "storage.example" &&
      uri.port == -1 &&
      uri.rawUserInfo == null &&
      uri.path.startsWith("/storage/v1/object/public/offer-banners/") &&
      uri.rawQuery == null &&
      uri.rawFragment == null
  }.getOrDefault(false)
