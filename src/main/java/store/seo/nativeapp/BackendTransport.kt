/*
 * Executes one request, suspending until its response text is returned.
 */
package store.seo.nativeapp

interface BackendTransport {
    suspend fun execute(request: BackendRequest): String
}
