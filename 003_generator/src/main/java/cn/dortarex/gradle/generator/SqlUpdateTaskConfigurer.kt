/*
 * Writes a single update script to pumlSqlUpdateOutputFile. Each PlantUML source is passed with
 * the file pumlOutputFile gives for it, which holds the converted output from an earlier
 * pumlToFile run.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.DatabaseDriver
import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.puml.PumlConverter
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class SqlUpdateTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml

        val extension = project.extensions.getByType(GeneratorExtension::class.java)
        val src = project.rootProject.file(extension.pumlSrc)
        val out = project.rootProject.file(extension.sqlOutput)
        if (src.exists()) {
            task.inputs.dir(src)
        }
        if (out.exists()) {
            task.outputs.dir(out)
        }
        task.doLast {
            // One writer is opened before the loop and closed by use afterwards, so every source
            // writes into the same file, and the file is created even if nothing is written to it.
            extension.pumlSqlUpdateOutputFile().printWriter().use { pw ->
                extension.pumlSrcSources.forEach {
                    extension.pumlOutputFile(it).apply {
                        // A source with no earlier output file is skipped.
                        if (exists())
                            when (extension.pumlDatabaseDriver) {
                                // The existing output file (this) goes first and the source (it)
                                // second; drivers other than MySQL and Oracle add nothing.
                                DatabaseDriver.MYSQL -> PumlConverter.toMysqlDDLUpdate(this, it, pw, extension.sqlQuote)
                                DatabaseDriver.ORACLE -> PumlConverter.toOracleDDLUpdate(this, it, pw, extension.sqlQuote)
                                else -> {
                                }
                            }
                    }
                }
            }
        }
    }
}
