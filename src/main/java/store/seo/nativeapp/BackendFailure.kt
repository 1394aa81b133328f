/*
 * Failed-request exception; status and code also appear in its message.
 */
package store.seo.nativeapp

class BackendFailure(
    val status: Int,
    val code: String
) : Exception("Request failed ($status, $code)")
