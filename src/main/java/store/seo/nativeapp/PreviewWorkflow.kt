package store.seo.nativeapp

/** Preview mode returns a backend with a fixed fixture session and offline responses; an empty mode gives null. */
fun previewWorkflowBackend(mode: String): CustomerBackend? = if (mode.isEmpty()) null else CustomerBackend(
object : SessionPersistence {
override fun load() = CustomerSession("fixture", "fixture", Long.MAX_VALUE, "fixture-user", "preview@example.invalid")
// Saves are dropped, so load always returns the same fixture, even after saving null.
override fun save(session: CustomerSession?) = Unit
}, FixtureBackendTransport)
