/*
 * Groups a puml task that depends on the four puml tasks, so running it runs all of them.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.dsl.Generators
import org.gradle.api.Action
import org.gradle.api.Task

internal object PumlAggregateConfigurer : Action<Task> {
    override fun execute(task: Task) {
        task.group = Generators.puml
        task.dependsOn("pumlToDDLUpdate", "pumlCompile", "pumlToDDL", "pumlToFile")
    }
}
