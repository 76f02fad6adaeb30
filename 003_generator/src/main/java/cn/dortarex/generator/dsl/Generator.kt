package cn.dortarex.generator.dsl

import cn.dortarex.generator.Table

/**
 * Called with setUp first, then once for each table, then tearDown.
 */
interface Generator {
    fun setUp()

    fun call(table: Table)

    fun tearDown()
}
