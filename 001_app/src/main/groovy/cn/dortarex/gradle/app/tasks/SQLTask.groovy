/*
 * Executes each file under a source path as SQL against a JDBC database. It first adds the jars of
 * the driver configuration to a class loader so the driver class can be found.
 */
package cn.dortarex.gradle.app.tasks

import groovy.sql.Sql
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class SQLTask extends DefaultTask {

  @Input
  String driver = 'com.mysql.jdbc.Driver'

  @Input
  String source = 'src/main/resources/sql'

  @Input
  String url

  @Input
  String username = 'root'

  @Input
  String password = 'root'

  @TaskAction
  def run() {
    def loader = GroovyObject.classLoader
    project.configurations.driver.each { File file ->
      loader.addURL(file.toURI().toURL())
    }
    // allowMultiQueries lets one file hold several statements sent in a single execute call.
    def props = [user: username, password: password, allowMultiQueries: 'true'] as Properties

    Sql.withInstance(url, props, driver) { sql ->
      fileTree().each {
        // Directories are skipped, and each file's whole text runs as one execute call.
        if (it.isFile()) {
          println 'execute: ' + it.getName()
          sql.execute(it.text)
        }
      }
    }
  }

  FileTree fileTree() {
    return project.files(source).getAsFileTree()
  }
}
