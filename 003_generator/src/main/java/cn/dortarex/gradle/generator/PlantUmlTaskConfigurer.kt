/*
 * Builds one database.puml under the pumlDatabase directory from table metadata. PlantUML.setUp
 * runs first, then one call for each name in pumlTableNames, then tearDown.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.dsl.def.PlantUML
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PlantUmlTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml
        task.doLast(object : Action<Task> {
            override fun execute(t: Task) {
                val extension = project.extensions.getByType(GeneratorExtension::class.java)

                val plantUML = PlantUML(extension.file(extension.pumlDatabase).absolutePath + "/database.puml")
                plantUML.setUp()
                extension.use {
                    for (tableName in extension.pumlTableNames) {
                        try {
                            // A table that fails to load or draw has its stack trace printed and
                            // is skipped, so the remaining tables still reach the diagram.
                            val table = this.table(tableName)
                            plantUML.call(table)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Per-table failures are caught inside the loop, so they never stop this step.
                plantUML.tearDown()


            }
        })
    }
}
