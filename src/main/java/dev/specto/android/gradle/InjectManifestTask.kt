/*
 * Rewrites merged manifests in place: for each manifest of a variant output, the task action
 * parses the XML with namespace awareness. It then finds the application's meta-data element with
 * the given android:name, or appends a new one, sets its android:value, and writes the whole
 * document back to the same file. Three open subclasses fix the meta-data name for an API key, a
 * build ID and an environment, and take the value and output through injected constructors. The
 * List<File> readers go the other way and return the android:value of the first manifest that
 * carries the named entry.
 */
package dev.specto.android.gradle

import com.android.build.gradle.api.BaseVariantOutput
import dev.specto.android.gradle.ext.manifests
import java.io.File
import javax.inject.Inject
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Every android:name and android:value attribute is written and read under this namespace URI, so
 * lookups match on the URI plus the local name.
 */
private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
private const val API_KEY_META_DATA = "dev.specto.android.API_KEY"
private const val BUILD_ID_META_DATA = "dev.specto.android.BUILD_ID"
private const val ENVIRONMENT_META_DATA = "dev.specto.android.ENVIRONMENT"

/** Writes one meta-data entry into the application of every merged manifest of the output. */
abstract class InjectManifestTask(
    @get:Input val metaDataName: String,
    @get:Input val metaDataValue: String,
    @get:Internal val output: BaseVariantOutput
) : DefaultTask() {

    @TaskAction
    fun inject() = output.manifests().forEach { manifest ->
        val document = parse(manifest)
        // An earlier value of the same name is replaced, so that a rebuild does not add a second.
        val metaData = document.findMetaData(metaDataName)
            ?: document.createElement("meta-data").also {
                // The qualified name gives the new attribute the android prefix, so the file reads
                // android:name="…", which findMetaData then matches by URI and local name.
                it.setAttributeNS(ANDROID_NAMESPACE, "android:name", metaDataName)
                document.application.appendChild(it)
            }
        metaData.setAttributeNS(ANDROID_NAMESPACE, "android:value", metaDataValue)
        // The edited tree goes back over the file it was parsed from, so later readers of that
        // manifest see the entry.
        TransformerFactory.newInstance().newTransformer()
            .transform(DOMSource(document), StreamResult(manifest))
    }
}

open class InjectSpectoApiKeyTask @Inject constructor(apiKey: String, output: BaseVariantOutput) :
    InjectManifestTask(API_KEY_META_DATA, apiKey, output)

open class InjectSpectoBuildIdTask @Inject constructor(buildId: String, output: BaseVariantOutput) :
    InjectManifestTask(BUILD_ID_META_DATA, buildId, output)

open class InjectSpectoEnvironmentTask @Inject constructor(
    environment: InternalSpectoPluginExtension.Environment,
    output: BaseVariantOutput
) : InjectManifestTask(ENVIRONMENT_META_DATA, environment.name, output)

fun List<File>.findSpectoApiKey(): String? = findMetaDataValue(API_KEY_META_DATA)

fun List<File>.findSpectoBuildId(): String? = findMetaDataValue(BUILD_ID_META_DATA)

/**
 * Files are parsed in list order, and parsing stops at the first one whose application holds the
 * named meta-data, so an earlier manifest wins over a later one.
 */
private fun List<File>.findMetaDataValue(name: String): String? =
    firstNotNullOfOrNull { parse(it).findMetaData(name)?.getAttributeNS(ANDROID_NAMESPACE, "value") }

/**
 * Namespace awareness is needed for the getAttributeNS lookups here to match attributes by URI.
 */
private fun parse(manifest: File): Document =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(manifest)

/**
 * Only the first application element is used; in a manifest without one, item(0) is null and the
 * cast throws.
 */
private val Document.application: Element
    get() = getElementsByTagName("application").item(0) as Element

private fun Document.findMetaData(name: String): Element? {
    val nodes = application.childNodes
    // Only direct children of application are searched, and non-element nodes such as whitespace
    // text are dropped before matching on tag and android:name.
    return (0 until nodes.length).map(nodes::item).filterIsInstance<Element>()
        .firstOrNull { it.tagName == "meta-data" && it.getAttributeNS(ANDROID_NAMESPACE, "name") == name }
}
