/*
 * Fetches enabled offer banners ordered by sort, then id, and maps each row to an OfferBanner; any
 * exception during the request or parsing turns the whole result into an empty list.
 */
package store.seo.nativeapp

fun fetchOfferBanners(
    activity: MainActivity
): List<OfferBanner> = runCatching {
    val rows = activity.request("offer_banners?enabled=eq.true&select=id,image_url,title_ar,title_en,sort&order=sort.asc,id.asc")
    (0 until rows.length()).mapNotNull { index ->
        val row = rows.getJSONObject(index)
        val imageUrl = row.optString("image_url")
        // Rows whose image_url fails validOfferBannerUrl are skipped rather than failing the list.
        if (!validOfferBannerUrl(imageUrl)) return@mapNotNull null
        OfferBanner(
            id = row.getString("id"),
            image = imageUrl,
            ar = row.optString("title_ar"),
            en = row.optString("title_en")
        )
    }
}.getOrDefault(emptyList())
