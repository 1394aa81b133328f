package store.seo.nativeapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The request went out, but its answer was lost: the server may have carried it out. */
class BackendCallOutcomeUncertainException(cause: Throwable) : IOException(cause)

/**
 * Sends requests to the backend. Its address and public key are settings (the system properties
 * seo.backend.url and seo.backend.key), which default to this machine's loopback address.
 */
class HttpBackendTransport(
    private val baseUrl: String = System.getProperty("seo.backend.url", "http://localhost:54321"),
    private val key: String = System.getProperty("seo.backend.key", "local-public-key")
) : BackendTransport {
    override suspend fun execute(request: BackendRequest): String = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + request.path).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("apikey", key)
        connection.setRequestProperty("Authorization", "Bearer ${request.token ?: key}")
        connection.setRequestProperty("Accept", "application/json")
        request.prefer?.let { connection.setRequestProperty("Prefer", it) }
        val body = request.body?.toString()?.toByteArray()
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Streamed, so a request whose answer was lost is never sent a second time by itself.
            connection.setFixedLengthStreamingMode(body.size)
        }
        try {
            // A failure before the request is written leaves nothing on the server.
            connection.connect()
        } catch (error: IOException) {
            connection.disconnect()
            throw error
        }
        try {
            body?.let { bytes -> connection.outputStream.use { it.write(bytes) } }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                throw BackendFailure(status, answer.optString("error_code", answer.optString("code", "http_$status")))
            }
            text
        } catch (error: IOException) {
            throw BackendCallOutcomeUncertainException(error)
        } finally {
            connection.disconnect()
        }
    }
}
