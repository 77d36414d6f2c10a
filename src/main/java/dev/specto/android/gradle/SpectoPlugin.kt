/*
 * Adds tasks to each enabled Android application variant output once the project has been
 * evaluated. apply creates the user and internal extensions, installs a global error handler,
 * checks that the Android application extension is present, reads an optional endpoint override
 * and filters the variants. applyToVariant works out the API key, environment and endpoint for one
 * variant. For each output it registers manifest-injection tasks that are chained after manifest
 * processing, and an upload task that finalizes assemble and bundle.
 */
package dev.specto.android.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.internal.tasks.factory.dependsOn
import dev.specto.android.gradle.ext.fullName
import dev.specto.android.gradle.ext.getCapitalizedName
import dev.specto.resilient.ExpectationException
import dev.specto.resilient.ExpectationHandler
import dev.specto.resilient.Resilient
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import java.util.UUID

class SpectoPlugin : Plugin<Project> {

    companion object {
        private const val PRODUCTION_ENDPOINT = "https://users.specto.dev"
        private const val DEVELOPMENT_ENDPOINT = "https://users.dev.specto.dev"
        private const val ENDPOINT_OVERRIDE_PROPERTY = "specto.endpointOverride"
    }

    override fun apply(project: Project) {
        val extension = project.extensions.create("specto", SpectoPluginExtension::class.java)
        val internalExtension =
            project.extensions.create("internalSpecto", InternalSpectoPluginExtension::class.java)

        // Extension values are read inside afterEvaluate because the build script sets them after
        // apply returns; reading them earlier would see only the defaults.
        project.afterEvaluate {

            if (!extension.enabled) {
                return@afterEvaluate
            }

            // The handler is installed before the Android check so that the failure reported below
            // is either thrown or only logged, according to failOnErrors.
            initErrorHandling(it, extension.failOnErrors)

            val androidExt = it.extensions.findByType(AppExtension::class.java)
            if (androidExt == null) {
                Resilient.handleExpectationFail(
                    "The Specto plugin can only be applied to projects that apply the " +
                            "\"com.android.application\" plugin"
                )
                return@afterEvaluate
            }

            // The property is cast straight to String, so a value of any other type throws
            // ClassCastException here.
            if (it.hasProperty(ENDPOINT_OVERRIDE_PROPERTY)) {
                internalExtension.endpointOverride =
                    it.findProperty(ENDPOINT_OVERRIDE_PROPERTY) as String
            }

            // all runs the block for variants that already exist and for any added later.
            androidExt.applicationVariants.all { variant ->
                if (isEnabled(variant, extension.variantFilterAction)) {
                    applyToVariant(it, variant, internalExtension)
                }
            }
        }
    }

    /**
     * When failOnErrors is true the ExpectationException propagates and fails the build. Otherwise
     * only its message is logged, and the caller carries on after its handleExpectationFail call.
     */
    internal fun initErrorHandling(project: Project, failOnErrors: Boolean) {
        Resilient.setGlobalExpectationHandler(object : ExpectationHandler<Unit> {
            override fun handleFail(e: ExpectationException) {
                if (failOnErrors) {
                    throw e
                } else {
                    project.logger.error(e.message)
                }
            }
        })
    }

    /**
     * With no filter action every variant is enabled. Otherwise the action receives a fresh
     * VariantFilter named after the variant, and the filter's enabled value after the action runs
     * decides the result.
     */
    internal fun isEnabled(
        variant: ApplicationVariant,
        variantFilterAction: Action<SpectoPluginExtension.VariantFilter>?
    ) = if (variantFilterAction != null) {
        val filter = SpectoPluginExtension.VariantFilter(variant.name)
        variantFilterAction.execute(filter)

        filter.enabled
    } else {
        true
    }

    private fun configuration(
        variant: ApplicationVariant,
        variantConfigurationAction: Action<InternalSpectoPluginExtension.VariantConfiguration>?
    ): InternalSpectoPluginExtension.VariantConfiguration {
        // A new configuration is built for each variant, so the user action only ever sees that
        // variant's name.
        val configuration = InternalSpectoPluginExtension.VariantConfiguration(variant.name)
        if (variantConfigurationAction != null) {
            variantConfigurationAction.execute(configuration)
        }
        return configuration
    }

    internal fun applyToVariant(
        project: Project,
        variant: ApplicationVariant,
        internalExtension: InternalSpectoPluginExtension
    ) {
        project.logger.debug("Applying Specto plugin to variant ${variant.name}")

        val configuration = configuration(variant, internalExtension.variantConfigurationAction)
        val apiKey = configuration.apiKey
        val environment = configuration.environment
        // An endpoint override wins over the environment. Without one, DEVELOPMENT selects the
        // development endpoint and every other environment selects production.
        val endpoint = internalExtension.endpointOverride
            ?: if (environment == InternalSpectoPluginExtension.Environment.DEVELOPMENT) {
                DEVELOPMENT_ENDPOINT
            } else {
                PRODUCTION_ENDPOINT
            }

        val outputs = variant.outputs
        project.logger.debug(
            "Variant ${variant.name} has ${outputs.size} outputs: " +
                    outputs.joinToString {
                        "[name:\"${it.name}\", baseName:\"${it.baseName}\", fullName:\"${it.fullName}\"]"
                    }
        )
        for (output in outputs) {

            // With no API key for the variant, no key-injection task is registered.
            if (apiKey != null) {
                setupInjectApiKeyTask(project, output, apiKey)?.let { injectTask ->
                    setUpDependencies(injectTask, output)
                }
            }

            // The environment is injected only when it differs from PRODUCTION.
            if (environment != InternalSpectoPluginExtension.Environment.PRODUCTION) {
                setupInjectEnvironmentTask(project, output, environment)?.let { injectTask ->
                    setUpDependencies(injectTask, output)
                }
            }

            // buildId stays null when minification is off, and the upload task then receives an
            // empty string instead.
            var buildId: String? = null
            if (variant.buildType.isMinifyEnabled) {
                // A new random UUID is made for each output, so two outputs get different ids.
                // Within one output, the inject task and the upload task share the same id.
                buildId = UUID.randomUUID().toString()

                setupInjectBuildIdTask(project, output, buildId)?.let { injectTask ->
                    setUpDependencies(injectTask, output)
                }
            }

            setupUploadTask(project, endpoint, variant, output, buildId)
        }
    }

    /**
     * Each task name ends with the output's capitalized name, so every output gets its own set of
     * tasks.
     */
    private fun setupInjectApiKeyTask(
        project: Project, output: BaseVariantOutput, apiKey: String
    ): TaskProvider<InjectSpectoApiKeyTask>? =
        project.tasks.register(
            "injectSpectoApiKey${output.getCapitalizedName()}",
            InjectSpectoApiKeyTask::class.java,
            apiKey,
            output
        )

    private fun setupInjectBuildIdTask(
        project: Project, output: BaseVariantOutput, buildId: String
    ): TaskProvider<InjectSpectoBuildIdTask>? =
        project.tasks.register(
            "injectSpectoBuildId${output.getCapitalizedName()}",
            InjectSpectoBuildIdTask::class.java,
            buildId,
            output
        )

    private fun setupInjectEnvironmentTask(
        project: Project,
        output: BaseVariantOutput,
        environment: InternalSpectoPluginExtension.Environment
    ): TaskProvider<InjectSpectoEnvironmentTask>? =
        project.tasks.register(
            "injectSpectoEnvironment${output.getCapitalizedName()}",
            InjectSpectoEnvironmentTask::class.java,
            environment,
            output
        )

    // The injection task runs right after the manifest of the output has been processed.
    private fun <T : InjectManifestTask> setUpDependencies(
        taskProvider: TaskProvider<T>, output: BaseVariantOutput
    ) {
        val processManifestTaskProvider = output.processManifestProvider
        // Finalizing the manifest task makes the injection run whenever manifests are processed,
        // while dependsOn orders it after that processing. Calling get() creates the manifest task
        // straight away.
        processManifestTaskProvider.get().finalizedBy(taskProvider)
        taskProvider.dependsOn(processManifestTaskProvider)
    }

    private fun setupUploadTask(
        project: Project,
        endpoint: String,
        variant: ApplicationVariant,
        output: BaseVariantOutput,
        buildId: String?
    ): TaskProvider<UploadVersionToSpectoTask> {
        val uploadTaskProvider = project.tasks.register(
            "uploadVersionToSpecto${output.getCapitalizedName()}",
            UploadVersionToSpectoTask::class.java,
            endpoint,
            variant,
            output,
            buildId ?: ""
        )

        // Uploads are attached through finalizedBy, so they run after assembling and do not need
        // to be requested by name.
        val assembleTask = variant.assembleProvider.get()
        assembleTask.finalizedBy(uploadTaskProvider)

        // findByName returns null when there is no bundle task for this output, and in that case
        // only assemble triggers the upload.
        project.tasks.findByName("bundle${output.getCapitalizedName()}")
            ?.finalizedBy(uploadTaskProvider)

        return uploadTaskProvider
    }
}
