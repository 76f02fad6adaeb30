/*
 * Converts each PlantUML source into the file that pumlOutputFile gives for it, choosing the
 * converter by pumlDatabaseDriver.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.DatabaseDriver
import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.puml.PumlConverter
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PumlFileTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml

        // This only sets order: when both tasks run, pumlToDDLUpdate goes first, so it reads these
        // output files before they are rewritten.
        task.mustRunAfter("pumlToDDLUpdate")

        task.doLast(object : Action<Task> {
            override fun execute(t: Task) {
                val extension = project.extensions.getByType(GeneratorExtension::class.java)
                extension.pumlSources.forEach {
                    when (extension.pumlDatabaseDriver) {
                        // When branches are tried in order, so a puml driver equal to the
                        // datasource driver always uses compile, even for Oracle or MySQL;
                        // toOracle or toMysql is used only when the two differ.
                        extension.datasource.databaseDriver -> PumlConverter.compile(it, extension.pumlOutputFile(it))
                        DatabaseDriver.ORACLE -> PumlConverter.toOracle(it, extension.pumlOutputFile(it))
                        DatabaseDriver.MYSQL -> PumlConverter.toMysql(it, extension.pumlOutputFile(it))
                        else -> PumlConverter.compile(it, extension.pumlOutputFile(it))
                    }
                }
            }
        })
    }
}
