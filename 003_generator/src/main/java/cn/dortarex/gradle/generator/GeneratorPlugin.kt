/*
 * Creates a GeneratorExtension, registers it as "generator" and has ExtensionConfigurer fill it,
 * then creates each generator task and passes it to its own configurer. The datasource helper lets
 * build scripts edit the extension's JDBC settings in a block.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.JDBCConnectionConfiguration
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Adds the `generator` extension, filled from the project's properties, and the generator tasks.
 */
class GeneratorPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = GeneratorExtension()
        project.extensions.add("generator", extension)
        ExtensionConfigurer(project).execute(extension)
        // Gradle's project.task fails if the name is already taken, so any clash stops the plugin
        // from applying.
        GenerateTaskConfigurer(project).execute(project.task("generate"))
        PrintTaskConfigurer(project).execute(project.task("print"))
        PlantUmlTaskConfigurer(project).execute(project.task("pumlDatabase"))
        PlantUmlRenderTaskConfigurer(project).execute(project.task("pumlRender"))
        PumlCompileTaskConfigurer(project).execute(project.task("pumlCompile"))
        PumlSqlTaskConfigurer(project).execute(project.task("pumlToDDL"))
        PumlFileTaskConfigurer(project).execute(project.task("pumlToFile"))
        SqlUpdateTaskConfigurer(project).execute(project.task("pumlToDDLUpdate"))
        PumlAggregateConfigurer.execute(project.task("puml"))
    }
}

/**
 * The action runs on the extension's existing datasource object, changing it in place.
 */
fun GeneratorExtension.datasource(closure: Action<JDBCConnectionConfiguration>) {
    closure.execute(datasource)
}
