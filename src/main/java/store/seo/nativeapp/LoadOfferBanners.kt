/*
 * Stores fetched offer banners in the given state after fetching them on the IO dispatcher;
 * preview mode leaves the state untouched.
 */
package store.seo.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadOfferBanners(
    preview: Boolean,
    activity: MainActivity,
    offerBanners: MutableState<List<OfferBanner>>
) {
    if (preview) return
    offerBanners.value = withContext(Dispatchers.IO) { fetchOfferBanners(activity) }
}
