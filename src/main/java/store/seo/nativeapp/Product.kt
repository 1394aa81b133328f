package store.seo.nativeapp

/** A catalog row as loadCatalog reads it; image is a URL that ProductImage can show. */
data class Product(
    val id: String,
    val ar: String,
    val en: String,
    val category: String,
    val price: Double,
    val unavailable: Boolean,
    val image: String,
    val featuredRank: Int?,
    val descriptionAr: String,
    val descriptionEn: String,
    val sort: Int,
    val oldPrice: Double?
)

data class Category(val id: String, val ar: String, val en: String, val image: String)
