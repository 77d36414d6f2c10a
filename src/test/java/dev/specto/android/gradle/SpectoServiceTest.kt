/*
 * Calls the upload service directly with a no-op logger, against either the shared local server or
 * a one-off HttpServer. Each call's whole UploadVersionResponse is compared: success flag,
 * dashboard URL, error text and retry flag.
 */
package dev.specto.android.gradle

import com.sun.net.httpserver.HttpServer
import dev.specto.android.gradle.SpectoService.UploadVersionResponse
import dev.specto.android.gradle.UploadServerStandIn.endpoint
import dev.specto.android.gradle.UploadServerStandIn.requests
import java.io.File
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.helpers.NOPLogger

class SpectoServiceTest {

    /**
     * Bundle id app.id, version code 3 and version name 1.0 are fixed, so the dashboard path is
     * app.id/1.0/3.
     */
    private fun upload(endpoint: String, apiKey: String = "example-api-key", mapping: File? = null, buildId: String? = null) =
        SpectoService(endpoint, NOPLogger.NOP_LOGGER).uploadVersion(apiKey, "app.id", 3, "1.0", mapping, buildId)

    @Test
    fun uploadsTheVersionAndSendsTheBuildIdOnlyWithAMapping() {
        val mapping = File.createTempFile("mapping", ".txt").apply { writeText("a.B -> c:\n") }

        // With both a mapping and a build ID, the server stores the body under build-1.
        val response = upload("$endpoint/", mapping = mapping, buildId = "build-1")
        assertEquals(UploadVersionResponse(true, "$endpoint/dashboard/app.id/1.0/3", null, null), response)
        assertEquals("a.B -> c:\n", File(UploadServerStandIn.dir, "build-1/mapping.txt").readText())

        assertTrue(upload("$endpoint/", buildId = "build-2").success)
        // Without a mapping, build_id is left out of the query even though one was given, and the
        // body is empty.
        assertEquals("POST {bundle_id=app.id, key=example-api-key, version_code=3, version_name=1.0} body=0 bytes", requests().last())
    }

    @Test
    fun errorTextAndRetryFollowTheServerResponse() {
        val failed = "Uploading the application version to Specto failed: "
        assertEquals(UploadVersionResponse(false, null, failed + "Invalid API key", false), upload(endpoint, apiKey = "refused-key"))

        // A body that is not JSON: the error text is the exception's message
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with 503 and a four-byte body that is not JSON.
        busy.createContext("/") { it.sendResponseHeaders(503, 4); it.responseBody.use { body -> body.write("busy".toByteArray()) } }
        busy.start()
        // Port 0 lets the system pick a free port, read back from the server's address.
        val url = "http://127.0.0.1:${busy.address.port}"
        val response = upload(url)
        // Stopped before the next call, so the same URL then refuses the connection.
        busy.stop(0)
        // The message names the full request URL, which fixes the order the query parameters are
        // sent in; this 503 is marked retryable, while the 403 above is not.
        assertEquals(UploadVersionResponse(false, null, failed + "Server returned HTTP response code: 503 for URL: " +
                "$url/applications/android?key=example-api-key&bundle_id=app.id&version_code=3&version_name=1.0", true), response)

        // No server at all: a failed, retryable response, not an exception
        assertEquals(UploadVersionResponse(false, null, failed + "Connection refused", true), upload(url))
    }
}
