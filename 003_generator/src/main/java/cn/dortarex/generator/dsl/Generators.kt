package cn.dortarex.generator.dsl

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.puml.PumlConverter

object Generators {
    /** dataType values: the tables are read from the datasource or from the puml sources. */
    const val database = "database"
    const val puml = "puml"

    /** Runs each generator over the tables named in the extension, or over all when none is named. */
    fun call(extension: GeneratorExtension) {
        val tables = when (extension.dataType) {
            database -> extension.use {
                (if (extension.tableNames.isEmpty()) tableNames() else extension.tableNames.toList()).map { table(it) }
            }
            puml -> {
                val names = extension.pumlTableNames.map { it.substringAfterLast(".") }
                extension.pumlSources.flatMap { PumlConverter.toTables(it) }.filter { names.isEmpty() || it.tableName in names }
            }
            else -> listOf()
        }
        extension.generators.forEach { generator ->
            generator.setUp()
            tables.forEach { generator.call(it) }
            generator.tearDown()
        }
    }
}
