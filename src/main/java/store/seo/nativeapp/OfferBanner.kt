/*
 * Immutable value holding an offer banner's id, image and two more string fields.
 */
package store.seo.nativeapp

data class OfferBanner(val id: String, val image: String, val ar: String, val en: String)
