/*
 * Uploads an Android app version, with an optional mapping file, over HTTP and reports the outcome
 * as a value instead of throwing. The version fields and key go into the query string, and the
 * mapping bytes form the POST body. On success the response body is returned as the dashboard URL.
 * On an IOException the error text comes from a JSON error body when one exists, and the status
 * code decides whether retrying makes sense.
 */
package dev.specto.android.gradle

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger

class SpectoService(
    endpoint: String,
    private val logger: Logger,
) {
    private val endpoint: String = endpoint.trimEnd('/')

    fun uploadVersion(
        apiKey: String,
        appId: String,
        versionCode: Int,
        versionName: String,
        mapping: File?,
        minifiedBuildId: String?,
    ): UploadVersionResponse {
        logger.debug("""
            |Uploading version to Specto:
            |bundle_id=$appId
            |version_code=$versionCode
            |versionName=$versionName
            |buildId=$minifiedBuildId
        """.trimMargin())

        // Each value is UTF-8 URL-encoded, so a version name "1.0 beta" is sent as "1.0+beta".
        val url = buildString {
            append(endpoint)
            append("/applications/android")
            append("?")

            append("key=")
            append(urlEncode(apiKey))

            append("&")
            append("bundle_id=")
            append(urlEncode(appId))

            append("&")
            append("version_code=")
            append(urlEncode(versionCode.toString()))

            append("&")
            append("version_name=")
            append(urlEncode(versionName))

            // The build id is only sent along with a mapping file.
            append(
                if (minifiedBuildId != null && mapping != null) {
                    "&build_id=${urlEncode(minifiedBuildId)}"
                } else {
                    ""
                }
            )
        }

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        try {
            connection.setRequestMethod("POST")
            connection.setRequestProperty("Accept", "text/plain")
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8")

            // The whole mapping is read into memory. Fixed-length streaming needs the declared
            // size to match the bytes written, so with no mapping the length is 0 and nothing is
            // written.
            val data = mapping?.readBytes()
            connection.setRequestProperty("Content-Length", data?.size?.toString() ?: "0")
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(data?.size ?: 0)
            data?.let {
                connection.getOutputStream().write(it)
                connection.getOutputStream().flush()
                connection.getOutputStream().close()
            }

            // Reading the input stream completes the request, and HttpURLConnection throws
            // IOException for 4xx/5xx statuses, which sends those cases into the catch block.
            val dashboardUrl = connection.getInputStream()
                .reader()
                .readText()
            connection.getInputStream().close()
            return UploadVersionResponse(
                success = true,
                dashboardUrl = dashboardUrl,
                errorMessage = null,
                canRetry = null,
            )
        } catch (e: IOException) {
            // The server's JSON message wins, then the exception message, then a generic fallback.
            val serverErrorMessage = spectoErrorMessage(connection)
                ?: e.message
                ?: "server error"
            return UploadVersionResponse(
                success = false,
                dashboardUrl = null,
                errorMessage =
                    "Uploading the application version to Specto failed: $serverErrorMessage",
                // With no response at all (unreachable, timed out), a later attempt may succeed.
                canRetry = try {
                    connection.responseCode in CAN_RETRY_RESPONSE_CODES
                } catch (noResponse: IOException) {
                    true
                },
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null when there is no error body, the body is not JSON, or it has no "error" key,
     * because getString throws JSONException when the key is missing.
     */
    private fun spectoErrorMessage(connection: HttpURLConnection): String? {
        val serverErrorResponse = connection.getErrorStream()?.bufferedReader()?.readText()
            ?: return null
        return try {
            val json = JSONObject(serverErrorResponse)
            json.getString("error")
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * canRetry is null on success and set only for failures.
     */
    data class UploadVersionResponse(
        val success: Boolean,
        val dashboardUrl: String?,
        val errorMessage: String?,
        val canRetry: Boolean?,
    )

    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 30_000

        /**
         * These are timeout, rate-limit and gateway statuses; any other status, such as 400 or
         * 401, gives canRetry false.
         */
        private val CAN_RETRY_RESPONSE_CODES =
            setOf(408, 429, 502, 503, 504)
    }
}
