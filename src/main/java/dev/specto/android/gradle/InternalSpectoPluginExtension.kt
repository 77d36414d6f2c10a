/*
 * Holds the internalSpecto block's settings: an optional endpoint override and one stored action
 * applied to a named VariantConfiguration that may set an API key and an environment, PRODUCTION
 * by default.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

/** The `internalSpecto` block of a build script. */
open class InternalSpectoPluginExtension {
    var endpointOverride: String? = null
    var variantConfigurationAction: Action<VariantConfiguration>? = null

    /**
     * A second call replaces the earlier action rather than adding to it.
     */
    fun variantConfiguration(action: Action<VariantConfiguration>) {
        variantConfigurationAction = action
    }

    class VariantConfiguration(val name: String) {
        var apiKey: String? = null
        var environment: Environment = Environment.PRODUCTION
    }

    enum class Environment {
        DEVELOPMENT,
        PRODUCTION
    }
}
