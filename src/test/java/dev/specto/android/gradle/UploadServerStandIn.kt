/*
 * Starts the upload server once per test JVM, on first use. It runs the Java source file on a free
 * port with the uploads directory and the accepted key, sending all output to a log file. It then
 * polls that log until it reports listening and reads the endpoint from it.
 */
package dev.specto.android.gradle

import java.io.File
import java.nio.file.Files

/** The upload server stand-in (stubs/UploadServer.java), started once for all tests. */
object UploadServerStandIn {
    val dir: File = Files.createTempDirectory("uploads").toFile()
    private val log = File(dir, "server.log")
    val endpoint: String

    init {
        val process = ProcessBuilder("java", "stubs/UploadServer.java", "0", dir.path, "example-api-key")
            .redirectErrorStream(true).redirectOutput(log).start()
        // Stops the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        while (!log.readText().contains("listening")) {
            // If the process dies before it is listening, the check fails with its log as the
            // message.
            check(process.isAlive) { log.readText() }
            Thread.sleep(100)
        }
        endpoint = Regex("http://\\S+").find(log.readText())!!.value
    }

    /**
     * The server logs one line per request starting with the method, while response lines start
     * with spaces, so the POST lines count the requests.
     */
    fun requests(): List<String> = log.readLines().filter { it.startsWith("POST") }
}
