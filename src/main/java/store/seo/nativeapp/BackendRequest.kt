/*
 * One backend call; a bare path means GET with no body, token or prefer.
 */
package store.seo.nativeapp

import org.json.JSONObject

data class BackendRequest(
    val path: String,
    val method: String = "GET",
    val body: JSONObject? = null,
    val token: String? = null,
    val prefer: String? = null
)
