package store.seo.nativeapp

/** Answers each request with canned JSON chosen by the request path. */
internal object FixtureBackendTransport : BackendTransport { override suspend fun execute(r: BackendRequest) = when {
"profiles" in r.path -> """[{"name":"حساب تجريبي","phone":"01000000000","address":"عنوان تجريبي","delivery_addresses":[{"id":"fixture-address","label":"عنوان تجريبي","governorate":"القاهرة","city":"مدينة نصر","street":"شارع تجريبي","building":"1","floor":"2","address":"شارع تجريبي، عمارة 1، الدور 2","isDefault":true}]}]"""
"messages" in r.path -> """[{"id":2,"sender":"staff","body":"أهلا بيك، نقدر نساعدك إزاي؟","created_at":"2026-11-23T01:00:00Z"}]"""
"native_push" in r.path -> "[]"
"orders" in r.path -> """[{"id":"SEO-TEST-ONE","status":"confirmed","total":250,"created_at":"2026-11-23T01:00:00Z","items":[{"name":"Sauvage","qty":1}]}]"""
"quote_cart" in r.path -> """{"subtotal":250,"discount":0,"total":250}"""
else -> """[{"id":"SEO-TEST-ONE","status":"accepted","total":250,"created_at":"2026-11-23T01:00:00Z","items":[{"name":"Sauvage","qty":1}]}]"""
}
}
