package cn.dortarex.gradle.generator

import cn.dortarex.generator.Table
import cn.dortarex.generator.dsl.Generator

/** The user's Generator in the test builds: prints the calls it gets. */
class RecordingGenerator : Generator {
    override fun setUp() = println("setUp")

    override fun call(table: Table) = println("${table.tableName}(${table.columns.joinToString(",") { it.columnName }})")

    override fun tearDown() = println("tearDown")
}
