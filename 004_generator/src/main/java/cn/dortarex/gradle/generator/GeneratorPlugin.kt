package cn.dortarex.gradle.generator

import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.JDBCConnectionConfiguration
import org.gradle.api.Action

/**
 * Build scripts configure the existing datasource in place; nothing is replaced.
 */
fun GeneratorExtension.datasource(closure: Action<JDBCConnectionConfiguration>) {
    closure.execute(datasource)
}
