/*
 * Configures a puml task that renders each PlantUML source from the extension to images through
 * PlantUML's SourceFileReader, in the format that pumlOutputFileFormat names.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import java.io.File
import net.sourceforge.plantuml.FileFormat
import net.sourceforge.plantuml.FileFormatOption
import net.sourceforge.plantuml.SourceFileReader
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PlantUmlRenderTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml

        val extension = project.extensions.getByType(GeneratorExtension::class.java)
        val src = project.rootProject.file(extension.pumlSrc)
        // Images go to a sibling of the source directory named after the format; with the defaults
        // puml/src and PNG that is puml/png under the root project.
        val out = File(project.rootProject.file(extension.pumlSrc).parent, extension.pumlOutputFileFormat.toLowerCase())
        // A directory is registered as input or output only if it already exists when the task is
        // configured.
        if (src.exists()) {
            task.inputs.dir(src)
        }
        if (out.exists()) {
            task.outputs.dir(out)
        }
        task.doLast {
            extension.pumlSrcSources.forEach {
                val reader = SourceFileReader(it, out, "UTF-8")
                // FileFormat.valueOf needs the exact enum constant name, such as PNG.
                reader.setFileFormatOption(FileFormatOption(FileFormat.valueOf(extension.pumlOutputFileFormat)))
                // Reading generatedImages is what renders the files; the returned list is not
                // used.
                reader.generatedImages
            }
        }

    }
}
