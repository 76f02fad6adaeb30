/*
 * Puts a task in the gen group that hands the project's GeneratorExtension to Generators.call when
 * it runs.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class GenerateTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = "gen"
        task.doLast(object : Action<Task> {
            override fun execute(t: Task) {
                // The lookup happens inside doLast, at execution time.
                val extension = project.extensions.getByType(GeneratorExtension::class.java)
                Generators.call(extension)
            }
        })
    }
}
