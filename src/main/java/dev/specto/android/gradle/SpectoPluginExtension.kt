/*
 * Holds the specto block's settings: an on switch, whether errors fail the build, and one stored
 * filter action per named variant.
 */
package dev.specto.android.gradle

import org.gradle.api.Action

/** The `specto` block of a build script. */
open class SpectoPluginExtension {
    var enabled: Boolean = true
    var failOnErrors: Boolean = false
    var variantFilterAction: Action<VariantFilter>? = null

    /**
     * A second call replaces the earlier filter rather than combining with it.
     */
    fun variantFilter(action: Action<VariantFilter>) {
        variantFilterAction = action
    }

    class VariantFilter(val name: String) {
        var enabled: Boolean = true
    }
}
