/*
 * Builds the category and product lists, reading bundled JSON assets in preview mode or server
 * rows otherwise. Categories keep their source order. Hidden products are dropped, and each
 * remaining one gets an image URL, a featured rank and an optional old price derived from its row.
 * A missing required field throws, so one bad row fails the whole load.
 */
package store.seo.nativeapp

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

fun loadCatalog(
    assets: AssetManager,
    preview: Boolean,
    activity: MainActivity
): Pair<List<Category>, List<Product>> {
    val photos = JSONObject(assets.open("photo-map.json").bufferedReader().use { it.readText() })
    val cats = if (preview) JSONArray(assets.open("preview-categories.json").bufferedReader().use { it.readText() })
    else activity.request("categories?select=*&order=sort.asc")
    val rows = if (preview) JSONArray(assets.open("preview-products.json").bufferedReader().use { it.readText() })
    else activity.request("rpc/customer_catalog")
    val categories = (0 until cats.length()).map {
        val c = cats.getJSONObject(it)
        Category(
            c.getString("id"),
            c.getString("name_ar"),
            c.getString("name_en"),
            c.optString("image")
        )
    }
    val products = (0 until rows.length()).mapNotNull {
        val r = rows.getJSONObject(it)
        if (r.optBoolean("hidden")) return@mapNotNull null
        val id = r.getString("id")
        val photoKey = r.optString("photo_key")
        // Data URIs and https URLs are used directly; any other key becomes an android_asset path.
        val image = if (photoKey.startsWith("data:image/") || photoKey.startsWith("https://")) {
            photoKey
        } else {
            // Use the key as an asset name if such an asset exists, otherwise map it through photo-map.json
            val exactKey = if (photoKey.isBlank()) photos.optString(photoKey, photos.optString(id)) else {
                // assets.list("") lists the asset root again for every product with a non-blank
                // key.
                if (assets.list("")?.contains(photoKey) == true) photoKey
                else photos.optString(photoKey, photos.optString(id))
            }
            "file:///android_asset/$exactKey"
        }
        // The old price is kept only when it is finite and above the price: with price 10, an old
        // price of 12 is kept, while 8 or a missing value gives null.
        Product(
            id,
            r.getString("name_ar"),
            r.getString("name_en"),
            r.getString("category_id"),
            r.getDouble("price"),
            r.optBoolean("sold_out"),
            image,
            if (r.isNull("featured_rank")) {
                null
            } else {
                // A rank of 0 or below counts as not featured, the same as null.
                r.optInt("featured_rank").takeIf { rank -> rank > 0 }
            },
            r.optString("description_ar"),
            r.optString("description_en"),
            r.optInt("sort"),
            r.optDouble("old_price", Double.NaN).takeIf { oldPrice ->
                oldPrice.isFinite() && oldPrice > r.optDouble("price")
            }
        )
    }
    return Pair(categories, products)
}
