/*
 * Runs the app plug-in's tasks end to end: each test writes input files into a temporary folder,
 * wraps a build body with script(), runs one task through GradleBuild.run in that folder, then
 * checks what the build printed and the files it left behind. script() sets the project version to
 * 1.0, which is why the tests expect versions like 1.0.BETA. The SQL test also needs a MySQL
 * server at DB_URL that accepts root/root, and it removes its database afterwards.
 */
package cn.dortarex.gradle.app

import groovy.sql.Sql
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.yaml.snakeyaml.Yaml

import static cn.dortarex.gradle.app.GradleBuild.DB_URL
import static cn.dortarex.gradle.app.GradleBuild.classpath
import static cn.dortarex.gradle.app.GradleBuild.run

class AppPluginTest {

  /**
   * Two YAML documents: the first is the default (port 8080) and the second is the beta profile
   * (port 9090), so a test can tell which document a task changed.
   */
  static final String YML = 'server:\n  port: 8080\n---\nspring:\n  profiles: beta\nserver:\n  port: 9090\n'

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  /**
   * The class path is worked out when the test runs; in each body, \$ is escaped so that Gradle,
   * not this test, expands it.
   */
  String script(String body) {
    """
    buildscript { dependencies { classpath files(${classpath(AppPlugin, Yaml, Class.forName('com.mysql.jdbc.Driver'))}) } }
    import cn.dortarex.gradle.app.tasks.*
    version = '1.0'
    $body
    """
  }

  /**
   * TemporaryFolder.newFolder throws if conf already exists, so call this at most once per test;
   * the path matches source = 'conf/app.yml'.
   */
  File yml(String text) {
    def file = new File(folder.newFolder('conf'), 'app.yml')
    file.text = text
    file
  }

  @Test
  void profileTaskTagsVersionAndFirstYamlDocument() {
    def file = yml(YML)
    def out = run(folder, script("""
      apply plugin: cn.dortarex.gradle.app.AppPlugin
      profile { active = 'beta'; source = 'conf/app.yml'; closure = { println "closure: \$it" } }
      profile.doLast { println "version: \$version" }
    """), 'profile')
    // With version 1.0 and profile beta, the version becomes 1.0.BETA, and the closure receives
    // the profile name.
    assert out.contains('closure: beta') && out.contains('version: 1.0.BETA')
    def docs = new Yaml().loadAll(file.text).toList()
    // Only the first document gains the flat key spring.profiles.active; the beta document is left
    // as it was.
    assert docs[0] == [server: [port: 8080], 'spring.profiles.active': 'beta']
    assert docs[1] == [spring: [profiles: 'beta'], server: [port: 9090]]
  }

  @Test
  void activeProfileTaskAndStaticCall() {
    def file = yml(YML)
    def out = run(folder, script("""
      task activeProfile(type: ActiveProfileTask) { profile = 'beta'; source = 'conf/app.yml'; closure = { println "closure: \$it" } }
      task call { doLast { println "returned: \${ActiveProfileTask.activeProfile(project)}" } }
    """), 'call')
    // The static call returns the new version string, not the profile.
    assert out.contains('closure: beta') && out.contains('returned: 1.0.BETA')
    assert new Yaml().loadAll(file.text).first()['spring.profiles.active'] == 'beta'
  }

  @Test
  void activeProfileLeavesUnreadableYamlAloneAndStillSetsVersion() {
    // An unclosed flow sequence cannot be parsed as YAML; the task must still set the version and
    // leave the file exactly as written.
    def file = yml('server: [port\n')
    def out = run(folder, script("""
      task activeProfile(type: ActiveProfileTask) { profile = 'beta'; source = 'conf/app.yml'; closure = {} }
      activeProfile.doLast { println "version: \$version" }
    """), 'activeProfile')
    assert out.contains('version: 1.0.BETA')
    assert file.text == 'server: [port\n'
  }

  @Test
  void combineExtJsOrdersByDependencyAndEmptiesRequires() {
    def js = folder.newFolder('js')
    // The files sort as a, b, c, which would put Main first, so the order checked below shows the
    // output follows extend and requires rather than file names.
    new File(js, 'a.js').text = "Ext.define('App.Main', {\n    extend: 'App.Base',\n    requires: [\n        'App.Util'\n    ],\n    title: 'Main'\n});\n"
    new File(js, 'b.js').text = "Ext.define('App.Base', {\n    extend: 'Ext.Panel',\n    border: false\n});\n"
    new File(js, 'c.js').text = "Ext.define('App.Util', {\n    singleton: true\n});\n"
    run(folder, script("task combine(type: CombineExtJsTask) { source 'js'; dest 'build/all.js' }"), 'combine')
    def text = new File(folder.root, 'build/all.js').text
    // indexOf gives -1 for a missing class, so the next line checks that every class is present
    // and that the positions are ascending; sort(false) returns a sorted copy.
    def order = ['App.Base', 'App.Util', 'App.Main'].collect { text.indexOf("Ext.define('$it'") }
    assert order.every { it >= 0 } && order == order.sort(false)
    // The requires list is written out empty, and the quoted class on its own line is removed.
    assert text.contains('    requires: [],') && !text.contains("'App.Util'\n")
  }

  @Test
  void combineExtJsEmitsEachFileOnceInASubprojectAndItsEncoding() {
    def js = new File(folder.root, 'web/js')
    js.mkdirs()
    // Two classes share a.js, and Main and Util require each other; the test expects each class
    // exactly once despite the cycle, with the GBK text kept intact.
    new File(js, 'a.js').setText("Ext.define('App.Base', {\n    border: false\n});\nExt.define('App.Main', {\n    extend: 'App.Base',\n    requires: ['App.Util'],\n    title: '主页'\n});\n", 'GBK')
    new File(js, 'c.js').setText("Ext.define('App.Util', {\n    requires: ['App.Main'],\n    singleton: true\n});\n", 'GBK')
    new File(folder.root, 'settings.gradle').text = "include 'web'"
    run(folder, script("project(':web') { task combine(type: CombineExtJsTask) { source 'js'; dest 'build/all.js'; encoding = 'GBK' } }"), 'combine')
    def text = new File(folder.root, 'web/build/all.js').getText('GBK')
    assert ['App.Base', 'App.Main', 'App.Util'].every { text.count("Ext.define('$it'") == 1 }
    assert text.contains("title: '主页'")
  }

  @Test
  void sqlTaskRunsEveryStatementOfEachFile() {
    def sql = folder.newFolder('sql')
    new File(sql, 'init.sql').text = 'CREATE DATABASE IF NOT EXISTS sqltask_test;\n' +
        'CREATE OR REPLACE TABLE sqltask_test.t_note (id INT PRIMARY KEY);\n'
    // The build runs offline, so the driver configuration must resolve the connector from the
    // local Maven repository.
    def out = run(folder, script("""
      repositories { mavenLocal() }
      configurations { driver }
      dependencies { driver 'mysql:mysql-connector-java:5.1.47' }
      task init(type: SQLTask) { url = '$DB_URL'; source = 'sql' }
    """), 'init')
    assert out.contains('execute: init.sql')
    // Checking that the table exists shows that the second statement in the file ran too; the
    // database is then dropped so a rerun starts clean.
    Sql.withInstance(DB_URL, 'root', 'root', 'com.mysql.jdbc.Driver') {
      assert it.firstRow("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'sqltask_test' AND TABLE_NAME = 't_note'")[0] == 1
      it.execute('DROP DATABASE sqltask_test')
    }
  }
}
