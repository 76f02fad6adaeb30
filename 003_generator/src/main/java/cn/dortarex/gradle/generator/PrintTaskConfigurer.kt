/*
 * Prints a comma-separated list of table names to standard output. Depending on dataType, the
 * names come from the configured database or from the PlantUML sources.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.puml.PumlConverter
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PrintTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = "gen"
        task.doLast(object : Action<Task> {
            override fun execute(t: Task) {
                val extension = project.extensions.getByType(GeneratorExtension::class.java)
                when (extension.dataType) {
                    Generators.database -> extension.use { print(tableNames().joinToString(",")) }
                    // Each puml source can hold several tables, which are flattened into one list;
                    // a dataType matching neither branch prints nothing.
                    Generators.puml -> print(extension.pumlSources.map { PumlConverter.toTables(it) }.flatten().joinToString(",") { it.tableName })
                }
            }
        })
    }
}
