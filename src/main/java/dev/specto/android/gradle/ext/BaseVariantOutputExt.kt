package dev.specto.android.gradle.ext

import com.android.build.api.variant.impl.VariantOutputImpl
import com.android.build.gradle.api.BaseVariantOutput
import com.android.build.gradle.internal.api.BaseVariantOutputImpl
import java.io.File

/** The task-name suffix of this output: "release" gives "Release". */
fun BaseVariantOutput.getCapitalizedName(): String = name.replaceFirstChar { it.uppercase() }

/** The full name of the output, which only AGP's internal variant output holds. */
val BaseVariantOutput.fullName: String
    get() = BaseVariantOutputImpl::class.java.getDeclaredField("variantOutput")
        .apply { isAccessible = true }
        .let { (it.get(this) as VariantOutputImpl).fullName }

/** The merged AndroidManifest.xml files that this output's manifest task wrote for it. */
fun BaseVariantOutput.manifests(): List<File> =
    processManifestProvider.get().outputs.files
        .map { File(it, "$dirName/AndroidManifest.xml") }
        .filter { it.isFile }
