/*
 * Writes DDL for each PlantUML source to pumlSqlOutputFile. pumlDatabaseDriver selects MySQL or
 * Oracle syntax, and sqlQuote is passed on to the converter.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.DatabaseDriver
import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.puml.PumlConverter
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PumlSqlTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml

        // The extension is read while the task is configured, so src and out use the property
        // values at that moment.
        val extension = project.extensions.getByType(GeneratorExtension::class.java)
        val src = project.rootProject.file(extension.pumlSrc)
        val out = project.rootProject.file(extension.sqlOutput)
        // A directory is registered as input or output only if it already exists at configuration
        // time.
        if (src.exists()) {
            task.inputs.dir(src)
        }
        if (out.exists()) {
            task.outputs.dir(out)
        }
        task.doLast {
            extension.pumlSrcSources.forEach {
                // Drivers other than MySQL and Oracle fall to the empty else branch, so no DDL is
                // written for them.
                when (extension.pumlDatabaseDriver) {
                    DatabaseDriver.MYSQL -> PumlConverter.toMySqlDDL(it, extension.pumlSqlOutputFile(it), extension.sqlQuote)
                    DatabaseDriver.ORACLE -> PumlConverter.toOracleDDL(it, extension.pumlSqlOutputFile(it), extension.sqlQuote)
                    else -> {
                    }
                }

            }
        }
    }
}
