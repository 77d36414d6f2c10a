/*
 * Drives the plugin end to end. Each test copies the example project into a temporary directory,
 * appends script text and runs a separate Gradle process pointed at the shared
 * UploadServerStandIn. It then checks the console text, the merged release manifest and the
 * server's request log. Because all tests share that server, request counts are compared as
 * differences from a count taken before the build.
 */
package dev.specto.android.gradle

import dev.specto.android.gradle.UploadServerStandIn.endpoint
import dev.specto.android.gradle.UploadServerStandIn.requests
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Real Gradle 7.6.4 builds (stubs/gradle) of a copy of example/ with the packaged plugin. */
class SpectoPluginTest {

    /**
     * Groovy appended to a build script prints the sorted task names containing that word, plus
     * the names of the tasks that finalize assembleRelease and bundleRelease, so tests can check
     * registration without running those tasks.
     */
    private val printTasks = """
        gradle.projectsEvaluated {
            println "Specto tasks: " + tasks.names.findAll { it.contains('Specto') }.sort()
            println "Finalized by: " + [tasks.assembleRelease, tasks.bundleRelease].collect { it.finalizedBy.getDependencies(it)*.name }
        }
    """

    private fun project(extra: String, buildScript: (String) -> String = { it }): File {
        val dir = Files.createTempDirectory("example").toFile()
        File("example/src").copyRecursively(File(dir, "src"))
        File("example/settings.gradle").copyTo(File(dir, "settings.gradle"))
        // The example refers to the built plugin through ../target/, which would not resolve from
        // the temporary directory, so that prefix is made absolute against the current working
        // directory.
        val example = File("example/build.gradle").readText().replace("../target/", File("target").absolutePath + "/")
        // The hook edits the example text first and the extra text is appended after it, so extra
        // blocks configure on top of the example's own settings.
        File(dir, "build.gradle").writeText(buildScript(example) + extra)
        return dir
    }

    private fun gradle(dir: File, vararg tasks: String, fails: Boolean = false): String {
        // Every run gets the local server's URL as the specto.endpointOverride project property.
        val process = ProcessBuilder(listOf("stubs/gradle", "-p", dir.path, "-Pspecto.endpointOverride=$endpoint") + tasks)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // The exit status must match the expected outcome, and the full console text is the
        // assertion message, so a wrong result shows the build log.
        assertEquals(fails, process.waitFor() != 0, output)
        return output
    }

    private fun File.manifest() = File(this, "build/intermediates/merged_manifests/release/AndroidManifest.xml").readText()

    /**
     * Takes the 36 hex-and-dash characters that directly follow the BUILD_ID name, which relies on
     * android:value being written right after android:name; the !! fails the test when no such
     * entry exists.
     */
    private fun File.buildId() = Regex("BUILD_ID\" android:value=\"([-0-9a-f]{36})\"").find(manifest())!!.groupValues[1]

    @Test
    fun registersTheTasksOfEachEnabledVariant() {
        val output = gradle(project("""
            android.buildTypes { staging {} }
            specto { variantFilter { enabled = name != 'staging' } }
            $printTasks
        """), "help")
        // The staging variant is filtered out and gets no tasks; debug has key, environment and
        // upload tasks but no build ID task, while release has no environment task.
        assertTrue(output.contains("Specto tasks: [injectSpectoApiKeyDebug, injectSpectoApiKeyRelease, injectSpectoBuildIdRelease, " +
                "injectSpectoEnvironmentDebug, uploadVersionToSpectoDebug, uploadVersionToSpectoRelease]"), output)
        // assembleRelease and bundleRelease are each finalized by the release upload task.
        assertTrue(output.contains("Finalized by: [[uploadVersionToSpectoRelease], [uploadVersionToSpectoRelease]]"), output)
    }

    @Test
    fun registersNothingWhenDisabledOrWithoutTheAndroidApplicationPlugin() {
        assertTrue(gradle(project("specto { enabled = false }\n$printTasks"), "help").contains("Specto tasks: []"))

        val error = "The Specto plugin can only be applied to projects that apply the \"com.android.application\" plugin"
        for (failOnErrors in listOf(false, true)) {
            // For each failOnErrors value, the script is cut just before the Android application
            // plugin and only this plugin is applied; the error text must appear either way, and
            // the build fails only when failOnErrors is true.
            val dir = project("specto { failOnErrors = $failOnErrors }") {
                it.substringBefore("apply plugin: 'com.android.application'") + "apply plugin: 'dev.specto.android'\n"
            }
            assertTrue(gradle(dir, "help", fails = failOnErrors).contains(error))
        }
    }

    @Test
    fun injectsTheApiKeyAndTheBuildIdIntoTheMergedManifestOnce() {
        val dir = project("")
        // Two runs over the same directory must still leave exactly one entry per name.
        repeat(2) { gradle(dir, "processReleaseManifest") }
        // Sorting makes the comparison independent of the order of the entries in the file.
        val metaData = Regex("<meta-data [^>]*>").findAll(dir.manifest()).map { it.value }.sorted().toList()
        assertEquals(listOf(
            "<meta-data android:name=\"dev.specto.android.API_KEY\" android:value=\"example-api-key\"/>",
            "<meta-data android:name=\"dev.specto.android.BUILD_ID\" android:value=\"${dir.buildId()}\"/>"
        ), metaData)
    }

    @Test
    fun uploadsTheVersionWithItsMappingAfterAssemble() {
        val dir = project("")
        val output = gradle(dir, "assembleRelease")
        assertTrue(output.contains("Specto dashboard for this application version: $endpoint/dashboard/dev.specto.example/1.2.3/7"), output)
        val mapping = File(dir, "build/outputs/mapping/release/mapping.txt").readText()
        val buildId = dir.buildId()
        // The server logs query parameters sorted by name, so build_id comes first, and the body
        // length must equal the mapping's length.
        assertEquals("POST {build_id=$buildId, bundle_id=dev.specto.example, key=example-api-key, version_code=7, " +
                "version_name=1.2.3} body=${mapping.length} bytes", requests().last())
        // The server stores the body under the build_id it received, so this proves the upload
        // sent the manifest's build ID and the whole mapping.
        assertEquals(mapping, File(UploadServerStandIn.dir, "$buildId/mapping.txt").readText())
    }

    @Test
    fun aRefusedKeyIsTriedThreeTimesThenFailsTheBuild() {
        // Taken before the build because the server and its log are shared across tests.
        val before = requests().size
        // The server accepts only the key it was started with, so refused-key gets a 403.
        val dir = project("specto { failOnErrors = true }\ninternalSpecto { variantConfiguration { apiKey = 'refused-key' } }")
        val output = gradle(dir, "assembleDebug", fails = true)
        assertTrue(output.contains("Uploading the application version to Specto failed: Invalid API key"), output)
        assertEquals(3, requests().size - before)
    }

    @Test
    fun noRequestWithoutAnApiKeyOrWithAnotherBuildIdInTheManifest() {
        // Only release gets an API key here, so the debug upload must stop on the missing key.
        val dir = project("internalSpecto { variantConfiguration { apiKey = name == 'release' ? 'example-api-key' : null } }")
        // Manifests are written in one Gradle run and the uploads happen in a second one; the
        // release upload is expected to reject the build ID it finds.
        gradle(dir, "processDebugManifest", "processReleaseManifest")
        val before = requests().size
        val output = gradle(dir, "uploadVersionToSpectoDebug", "uploadVersionToSpectoRelease")
        assertTrue(output.contains("the API key could not be found in AndroidManifest.xml"), output)
        assertTrue(output.contains("The build ID found in the manifest was invalid. Expected: "), output)
        // Neither upload may reach the server.
        assertEquals(before, requests().size)
    }
}
