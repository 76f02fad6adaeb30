package cn.dortarex.generator.dsl.def

import cn.dortarex.generator.Table
import cn.dortarex.generator.dsl.Generator
import cn.dortarex.generator.puml.PumlConverter
import java.io.File

/**
 * Writes one entity diagram of the tables it is called with to the file at path.
 */
class PlantUML(private val path: String) : Generator {
    private val tables = mutableListOf<Table>()

    override fun setUp() = tables.clear()

    override fun call(table: Table) {
        tables += table
    }

    override fun tearDown() = PumlConverter.write(tables, File(path))
}
