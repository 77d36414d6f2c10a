package dev.specto.android.gradle

import com.android.build.gradle.api.ApkVariantOutput
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import dev.specto.resilient.Return
import dev.specto.resilient.expect
import java.io.File
import javax.inject.Inject
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@Suppress("UnstableApiUsage")
internal open class UploadVersionToSpectoTask @Inject constructor(
    @get:Internal
    internal val endpoint: String,
    @get:Internal
    internal val variant: ApplicationVariant,
    @get:Internal
    internal val output: BaseVariantOutput,
    minifiedBuildId: String
) : DefaultTask() {

    /**
     * An empty constructor argument becomes null, which skips the manifest build-ID check in
     * upload and sends a null minifiedBuildId.
     */
    @get:Internal
    internal val minifiedBuildId: String? = if (minifiedBuildId.isEmpty()) null else minifiedBuildId

    @get:Internal
    internal val mappingFile: File?
        get() = if (variant.buildType.isMinifyEnabled) {
            // The getter is re-evaluated on every read. When getMappingFileProvider exists, its
            // collection must hold exactly one file, because singleFile throws otherwise. When it
            // does not exist, the deprecated mappingFile accessor is used.
            val getMappingFileProviderFunction = variant::class.memberFunctions.firstOrNull { function -> function.name == "getMappingFileProvider" }
            if (getMappingFileProviderFunction != null) {
                @Suppress("UNCHECKED_CAST")
                val mappingFileProvider = getMappingFileProviderFunction.call(variant) as Provider<FileCollection>
                mappingFileProvider.get().singleFile
            } else {
                @Suppress("DEPRECATION")
                variant.mappingFile
            }
        } else {
            // Without minification, no mapping file is sent.
            null
        }

    @get:Internal
    internal val versionName: String
        get() {
            // Read the version name from the internal variant output, when the output exposes one
            val variantOutputProperty = output::class.memberProperties.find { property -> property.name == "variantOutput" }
            // The property is made accessible before it is read, so get works even when it is not
            // public. A missing property leaves internalVariantOutput null.
            @Suppress("UNCHECKED_CAST")
            val internalVariantOutput = variantOutputProperty?.also { it.isAccessible = true }
                ?.let { property -> property as KProperty1<Any, Any> }
                ?.get(output)

            if (internalVariantOutput != null) {
                @Suppress("UNCHECKED_CAST")
                val versionNameProperty = internalVariantOutput::class.memberProperties.find { property -> property.name == "versionName" }
                    ?.let { property -> property as KProperty1<Any, Property<String>> }

                if (versionNameProperty != null) {
                    // Gradle's Property.get throws if the property has no value, rather than
                    // falling through to the other sources.
                    return versionNameProperty.get(internalVariantOutput).get()
                }
            }

            // Otherwise use the version name override of an APK output, if set
            if (output is ApkVariantOutput) {
                val getVersionNameOverrideFunction = output::class.memberFunctions.find { function -> function.name == "getVersionNameOverride" }
                if (getVersionNameOverrideFunction != null) {
                    // A null result means no override is set, so control falls through to the
                    // variant's version name.
                    val versionNameOverride = getVersionNameOverrideFunction.call(output) as String?

                    if (versionNameOverride != null) {
                        return versionNameOverride
                    }
                }
            }

            // Fall back to the variant version name
            return variant.versionName
        }

    @TaskAction
    fun upload() = expect(Return) {
        val androidManifests = output.manifests()
        val apiKey = isNotNull(androidManifests.findSpectoApiKey()) {
            "Could not upload the application version to Specto because the API key could not be found in AndroidManifest.xml"
        }

        // This check only runs for minified builds. The manifest must contain a build ID equal to
        // the one the task was created with.
        if (minifiedBuildId != null) {
            val buildId = isNotNull(androidManifests.findSpectoBuildId()) {
                "Did not find the expected build ID in AndroidManifest.xml"
            }
            isTrue(minifiedBuildId == buildId) {
                "The build ID found in the manifest was invalid. Expected: $minifiedBuildId, found: $buildId"
            }
        }

        // Each attempt builds a new service and re-reads versionName and mappingFile. With times =
        // 3 and a first wait of 1500 ms, the worst case sleeps 1500 ms and then 3000 ms before the
        // third result is returned.
        val response = retryWithBackoff(
            times = 3,
            operation = {
                SpectoService(endpoint, logger)
                    .uploadVersion(
                        apiKey = apiKey,
                        appId = variant.applicationId,
                        versionCode = output.versionCode,
                        versionName = versionName,
                        mapping = mappingFile,
                        minifiedBuildId = minifiedBuildId
                    )
            },
            successCondition = { response -> response.success },
            onFailure = { logger.error("Uploading the application version to Specto failed, retrying…") }
        )

        // The response is from the last attempt, whether it succeeded or not.
        if (response.success) {
            logger.quiet("Specto dashboard for this application version: ${response.dashboardUrl}")
        } else {
            fail(response.errorMessage ?: "Uploading the application version to Specto failed.")
        }
    }

    // Runs the operation up to the given number of times, doubling the wait after each failed attempt.
    // The last result is returned even if it did not succeed.
    private fun <T> retryWithBackoff(
        times: Int,
        operation: () -> T,
        successCondition: (T) -> Boolean,
        onFailure: (T) -> Unit
    ): T {
        // Zero or negative counts throw IllegalStateException, since otherwise the loop would
        // never reach attempt == times.
        check(times >= 1)
        var attempt = 1
        var nextWaitMs = FIRST_RETRY_WAIT_MS
        while (true) {
            val result = operation()
            // The final attempt returns without calling onFailure or sleeping. With times = 3,
            // onFailure runs at most twice.
            if (successCondition(result) || attempt == times) {
                return result
            }
            onFailure(result)
            Thread.sleep(nextWaitMs)
            // The waits run 1500, 3000, 6000 ms and so on. Only the waits before the final attempt
            // are actually slept.
            nextWaitMs *= 2
            attempt++
        }
    }

    companion object {
        /**
         * Wait in milliseconds before the second attempt. Each later wait doubles it.
         */
        private const val FIRST_RETRY_WAIT_MS = 1500L
    }
}
