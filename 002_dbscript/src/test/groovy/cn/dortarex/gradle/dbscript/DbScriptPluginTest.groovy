/*
 * Tests the dbscript plug-in and its helpers against a live MySQL database. schema() loads the
 * example schema once and sets url and tablePrefix on DbScriptExtension itself, for the tests that
 * call DbUtil, MySqlDbUtil, DbScripts and DbScriptGenerator directly without a build script. One
 * test runs a full Gradle build, as in the app tests, and then reads the JSON and Java files it
 * wrote. The others check column order, type mapping, model naming and the order of generated
 * results.
 */
package cn.dortarex.gradle.dbscript

import cn.dortarex.gradle.dbscript.support.DbScriptGenerator
import cn.dortarex.gradle.dbscript.support.DbScripts
import cn.dortarex.gradle.dbscript.support.DbUtil
import cn.dortarex.gradle.dbscript.support.db.MySqlDbUtil
import groovy.json.JsonSlurper
import groovy.sql.Sql
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static cn.dortarex.gradle.app.GradleBuild.DB_URL
import static cn.dortarex.gradle.app.GradleBuild.classpath
import static cn.dortarex.gradle.app.GradleBuild.run
import static groovy.test.GroovyAssert.shouldFail

class DbScriptPluginTest {

  /**
   * characterEncoding=utf8 lets the Chinese column comments come back unchanged.
   */
  static final String URL = 'jdbc:mysql://localhost:3306/example?useSSL=false&characterEncoding=utf8'

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  @BeforeClass
  static void schema() {
    // DB_URL already has a query string, so options are appended with &; allowMultiQueries lets
    // one execute run the whole schema file, whose path is relative to the working directory.
    Sql.withInstance(DB_URL + '&characterEncoding=utf8&allowMultiQueries=true', 'root', 'root', 'com.mysql.jdbc.Driver') {
      it.execute(new File('../example/src/main/resources/sql/schema.sql').text)
    }
    DbScriptExtension.url = URL
    DbScriptExtension.tablePrefix = 't_'
  }

  @Test
  void dbscriptTaskWritesJsonAndJavaClasses() {
    run(folder, """
      buildscript { dependencies { classpath files(${classpath(DbScriptPlugin, Class.forName('com.mysql.jdbc.Driver'))}) } }
      import cn.dortarex.gradle.dbscript.support.DbScripts
      apply plugin: cn.dortarex.gradle.dbscript.DbScriptPlugin
      dbscript {
        url '$URL'
        tablePrefix = 't_'
        tableNames 't_dept', 't_user'
        output 'out'
        scripts DbScripts.fieldScript, DbScripts.domainScript.curry('a'), DbScripts.domainJPAScript.curry('b')
      }
    """, 'dbscript')
    // Field names are the column names in camel case, in column order, and desc holds the column
    // comment.
    def json = new JsonSlurper().parse(new File(folder.root, 'out/t_dept.json'), 'UTF-8')
    assert json*.name == ['id', 'deptName', 'remark'] && json[1].desc == '部门名称'
    def user = new File(folder.root, 'out/a/domain/User.java').getText('UTF-8')
    assert user.contains('@org.hibernate.validator.constraints.Length(max = 32)')
    // age is nullable, so it gets no NotNull, while deptId does.
    assert !(user =~ /NotNull\s+private Integer age;/) && user =~ /NotNull\s+private Long deptId;/
    assert new File(folder.root, 'out/a/domain/Dept.java').getText('UTF-8').contains('部门')
    def jpa = new File(folder.root, 'out/b/domain/User.java').getText('UTF-8')
    // Under the JPA script, the non-null dept_id becomes a ManyToOne with a non-nullable
    // JoinColumn.
    assert jpa.contains('@javax.persistence.ManyToOne') && jpa.contains('@javax.persistence.JoinColumn(nullable = false)')
  }

  @Test
  void mySqlDbUtilReadsTablesColumnsAndFields() {
    assert MySqlDbUtil.tableNames().containsAll(['t_dept', 't_user'])
    assert MySqlDbUtil.tables('t_dept', 't_user')*.TABLE_NAME as Set == ['t_dept', 't_user'] as Set
    assert MySqlDbUtil.columns('t_user')*.Field == ['id', 'user_name', 'age', 'enabled', 'dept_id']
    def user = MySqlDbUtil.models('t_user')
    // The model name drops the t_ prefix and is camel-cased; enabled maps to Boolean.
    assert user.name == 'User' && user.fields.find { it.name == 'enabled' }.type == 'Boolean'
    assert MySqlDbUtil.fields('t_user').find { it.name == 'age' }.nullable
  }

  @Test
  void mySqlDbUtilRefusesATableThatDoesNotExist() {
    def e = shouldFail(RuntimeException) { MySqlDbUtil.tables('t_none') }
    // The error message quotes the missing table name.
    assert e.message.contains("'t_none'")
  }

  @Test
  void dbUtilReadsTablesWithAndWithoutColumns() {
    def extension = new DbScriptExtension()
    // Passing false leaves columns null on every table, while true fills them in.
    assert DbUtil.tables(extension, false).every { it.columns == null }
    assert DbUtil.tables(extension, true).find { it.TABLE_NAME == 't_dept' }.columns*.Field == ['id', 'dept_name', 'remark']
    assert DbUtil.tables(extension, 't_user')*.TABLE_COMMENT == ['user']
    assert DbUtil.columns(extension, 't_dept')*.Comment == ['部门编号', '部门名称', '备注']
  }

  @Test
  void tableWithAHyphenAndThePrefixInsideItsName() {
    // The hyphen forces backtick quoting in SQL; the name should still yield the model
    // CartItemTag, with both _ and - acting as word breaks.
    def table = 't_cart_item-tag'
    Sql.withInstance(URL, 'root', 'root', 'com.mysql.jdbc.Driver') { sql ->
      sql.execute("CREATE OR REPLACE TABLE `$table` (id BIGINT NOT NULL PRIMARY KEY, label VARCHAR(255) NOT NULL, state TINYINT(4) NOT NULL)".toString())
      try {
        assert MySqlDbUtil.columns(table)*.Field == ['id', 'label', 'state']
        assert DbUtil.columns(new DbScriptExtension(), table)*.Field == ['id', 'label', 'state']
        def model = MySqlDbUtil.models(table)
        // TINYINT(4) maps to Integer here.
        assert model.name == 'CartItemTag' && model.fields*.type == ['Long', 'String', 'Integer']
        def out = folder.root
        assert DbScripts.domainJPAScript('b', model, out).text =~ /Column\(nullable = false\)\s+@\S+Length\(max = 255\)\s+private String label;/
        // An existing JSON file is seeded with a label entry marked nullable; afterwards the file
        // holds both the old entry and the new non-null one, in that order.
        new File(out, "${table}.json").text = '[{"desc": "", "name": "label", "nullable": true, "type": "String(255)", "value": null}]'
        def json = new JsonSlurper().parse(DbScripts.fieldScript(model, out))
        assert json.findAll { it.name == 'label' }*.nullable == [true, false]
      } finally {
        sql.execute("DROP TABLE `$table`".toString())
      }
    }
  }

  @Test
  void generatorReturnsEachScriptsResultPerTable() {
    // Results come in table-major order, one per script: index 0 is Dept's fields, 1 is Dept's
    // name, 2 is User's fields and 3 is User's name.
    def results = DbScriptGenerator.generate(['t_dept', 't_user'], [DbScripts.fieldScript, { model, out -> model.name }])
    assert results[1] == 'Dept' && results[3] == 'User'
    assert results[2]*.name == ['id', 'userName', 'age', 'enabled', 'deptId']
  }
}
