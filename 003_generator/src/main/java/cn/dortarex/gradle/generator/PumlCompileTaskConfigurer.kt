/*
 * Defines a puml task that runs PumlConverter.compile on every PlantUML source. The same file is
 * passed as input and as output, so each source is rewritten in place.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generators
import cn.dortarex.generator.puml.PumlConverter
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task

internal class PumlCompileTaskConfigurer(private val project: Project) : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml
        task.doLast(object : Action<Task> {
            override fun execute(t: Task) {
                val extension = project.extensions.getByType(GeneratorExtension::class.java)
                extension.pumlSrcSources.forEach {
                    PumlConverter.compile(it, it)
                }
            }
        })
    }
}
