/*
 * Registers the dbscript extension and a dbscript task whose action, when the task runs, passes
 * the configured table names, output and script closures to DbScriptGenerator.generate.
 */
package cn.dortarex.gradle.dbscript

import cn.dortarex.gradle.dbscript.support.DbScriptGenerator
import org.gradle.api.Plugin
import org.gradle.api.Project

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.sql.Driver
import java.sql.DriverManager

class DbScriptPlugin implements Plugin<Project> {
    void apply(Project project) {
        project.extensions.create("dbscript", DbScriptExtension)
        // groovy.sql.Sql asks DriverManager from Gradle's class loader, which can't see the drivers on
        // the build script's class path: each is registered through a proxy of Gradle's loader.
        ServiceLoader.load(Driver, getClass().classLoader).each { driver ->
            DriverManager.registerDriver(Proxy.newProxyInstance(GroovyObject.classLoader, [Driver] as Class[],
                    { proxy, method, args -> method.invoke(driver, args) } as InvocationHandler) as Driver)
        }


        project.task([description: ''], 'dbscript') {
            doLast {

                DbScriptGenerator.generate(project.dbscript.tableNames, project.file(project.dbscript.output).path, project.dbscript.scripts)
            }
        }

    }
}
