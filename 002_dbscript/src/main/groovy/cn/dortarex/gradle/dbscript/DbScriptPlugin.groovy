/*
 * Registers the dbscript extension and a dbscript task whose action, when the task runs, passes
 * the configured table names, output and script closures to DbScriptGenerator.generate.
 */
package cn.dortarex.gradle.dbscript

import cn.dortarex.gradle.dbscript.support.DbScriptGenerator
import org.gradle.api.Plugin
import org.gradle.api.Project

class DbScriptPlugin implements Plugin<Project> {
    void apply(Project project) {
        project.extensions.create("dbscript", DbScriptExtension)


        project.task([description: ''], 'dbscript') {
            doLast {

                DbScriptGenerator.generate(project.dbscript.tableNames, project.dbscript.output, project.dbscript.scripts)
            }
        }

    }
}
