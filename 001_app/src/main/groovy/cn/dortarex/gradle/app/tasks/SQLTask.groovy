/*
 * Executes each file under a source path as SQL against a JDBC database. It first adds the jars of
 * the driver configuration to a class loader of its own and connects through the driver it loads.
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
    // Gradle's own class loaders can't take jars on this JDK, so the driver gets a loader of its own.
    def loader = new GroovyClassLoader(GroovyObject.classLoader)
    project.configurations.driver.each { File file ->
      loader.addURL(file.toURI().toURL())
    }
    // allowMultiQueries lets one file hold several statements sent in a single execute call.
    def props = [user: username, password: password, allowMultiQueries: 'true'] as Properties

    def sql = new Sql(loader.loadClass(driver).newInstance().connect(url, props))
    try {
      fileTree().each {
        // Directories are skipped, and each file's whole text runs as one execute call.
        if (it.isFile()) {
          println 'execute: ' + it.getName()
          sql.execute(it.text)
        }
      }
    } finally {
      sql.close()
    }
  }

  FileTree fileTree() {
    return project.files(source).getAsFileTree()
  }
}
