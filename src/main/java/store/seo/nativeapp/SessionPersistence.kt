/*
 * Contract for loading and saving a CustomerSession; either side may be null.
 */
package store.seo.nativeapp

interface SessionPersistence {
    fun load(): CustomerSession?

    fun save(session: CustomerSession?)
}
