/*
 * Reads MySQL schema metadata through Groovy Sql, using connection settings statically imported
 * from DbScriptExtension, and turns it into Table/Column records or ModelClass/Field descriptions.
 * tables() and models() query INFORMATION_SCHEMA.TABLES for the configured schema, optionally
 * filtered to the given names. For each row they call columns() or fields(), which open their own
 * connections and read SHOW FULL COLUMNS. Fields get a Java type from typeMapping and foreign-key
 * status from KEY_COLUMN_USAGE. Both entry points throw when nothing matches and return a lone
 * object instead of a list when exactly one matches.
 */
package cn.dortarex.gradle.dbscript.support.db

import cn.dortarex.gradle.dbscript.support.Column
import cn.dortarex.gradle.dbscript.support.Field
import cn.dortarex.gradle.dbscript.support.ModelClass
import cn.dortarex.gradle.dbscript.support.Table
import groovy.sql.Sql

import static cn.dortarex.gradle.dbscript.DbScriptExtension.*

/**
 * 注意java的boolean对应到mysql的不是int(1)，而是tinyint(1)
 */
class MySqlDbUtil {

  // Groovy map literals keep insertion order, and find returns the first pattern that matches
  // anywhere in the type, so order decides the result. "tinyint(1)" hits tinyint(1) before int and
  // becomes Boolean while a wider tinyint becomes Integer, "datetime" hits the datetime pattern
  // before date, and the final empty pattern matches every type, making String the fallback.
  static def typeMapping = [
      (~/bigint/)              : "Long",
      (~/tinyint\(1\)/)          : "Boolean",
      (~/int/)                 : "Integer",
      (~/(?i)float|double|decimal|real/): "Double",
      (~/(?i)datetime|timestamp/): "Long",
      (~/(?i)date/)            : "Long",
      (~/(?i)time/)            : "Long",
      (~/(?i)/)                : "String",
  ]

  static List<String> tableNames() {
    def props = [user: username, password: password, allowMultiQueries: "true"] as Properties
    List<String> tableNames = new ArrayList<String>()
    // withInstance closes the connection when the closure returns, and the GString query binds
    // dbName as a parameter.
    Sql.withInstance(url, props, driverClass) { sql ->
      sql.eachRow("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = $dbName") { r ->
        tableNames.add(r['TABLE_NAME'])
      }
    }
    return tableNames
  }

  static tables(String... tableName) {
    def props = [user: username, password: password, allowMultiQueries: "true"] as Properties
    List<Table> tables = new ArrayList<Table>()
    String tableNames = ''
    // Builds a quoted comma list, so ["a","b"] gives 'a','b'; with no names it stays empty and no
    // filter is added.
    tableName.eachWithIndex { String name, int i ->
      tableNames = tableNames + "'${name}'"
      if (i < tableName.length - 1) {
        tableNames = tableNames + ','
      }
    }
    println("查询：${tableNames} 结构")
    Sql.withInstance(url, props, driverClass) { sql ->
      def sqlStr = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ENGINE, VERSION, ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH, DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME, TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + dbName + "'"
      if (tableName.length > 0) {
        sqlStr = sqlStr + ("AND TABLE_NAME IN (" + tableNames + ")")
      }
      sql.eachRow(sqlStr) { r ->
        def table = new Table()
        copyProperties(r, table)
        // Opens a second connection for each table while the outer result set is still being
        // iterated.
        table.columns = columns(table.TABLE_NAME)
        tables.add(table)
      }
    }
    if (tables.size() == 0)
      throw new RuntimeException("未在数据库${dbName}中找到${tableNames}")
    // Callers get a single Table for one match and a List otherwise, so they must handle both
    // shapes.
    return tables.size() == 1 ? tables.get(0) : tables
  }

  /*
   * 返回表的列信息
   **/
  static List<Column> columns(String tableName) {
    def props = [user: username, password: password, allowMultiQueries: "true"] as Properties
    List<Column> columns = new ArrayList<Column>()
    Sql.withInstance(url, props, driverClass) { sql ->
      sql.eachRow("SHOW FULL COLUMNS FROM `${tableName.replace('`', '``')}`".toString()) { r ->
        def column = new Column()
        copyProperties(r, column)
        columns.add(column)
      }
    }
    return columns
  }

  /**
   * 从一个Map复制属性到对象
   */
  static def copyProperties(source, target) {
    // Copies by the target's own property names, so Table and Column properties must match the
    // result column labels exactly; columns is skipped because tables() fills it separately.
    target.properties.each { key, value ->
      if (!['class', 'metaClass', 'columns'].contains(key))
        target[key] = source[key]
    }
  }

  static models(String... tableName) {
    def props = [user: username, password: password, allowMultiQueries: "true"] as Properties
    List<ModelClass> models = new ArrayList<ModelClass>()
    String tableNames = ''
    tableName.eachWithIndex { String name, int i ->
      tableNames = tableNames + "'${name}'"
      if (i < tableName.length - 1) {
        tableNames = tableNames + ','
      }
    }
    println("查询：${tableNames} 结构")
    Sql.withInstance(url, props, driverClass) { sql ->
      def sqlStr = "SELECT TABLE_NAME, TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '" + dbName + "'"
      if (tableName.length > 0) {
        sqlStr = sqlStr + ("AND TABLE_NAME IN (" + tableNames + ")")
      }
      sql.eachRow(sqlStr) { r ->
        def model = new ModelClass()
        model.tableName = r['TABLE_NAME']
        model.comment = r['TABLE_COMMENT']
        model.name = className(model.tableName, true)
        model.fields = fields(model.tableName)
        // Takes the first field marked primary, or null when the table has none; with composite
        // keys only the first is kept.
        model.primaryKey = model.fields.find { it.isPrimary }
        models.add(model)
      }
    }
    if (models.size() == 0)
      throw new RuntimeException("未在数据库${dbName}中找到${tableNames}")
    return models.size() == 1 ? models.get(0) : models
  }

  static List<Field> fields(String tableName) {
    def props = [user: username, password: password, allowMultiQueries: "true"] as Properties
    List<Field> fields = new ArrayList<Field>()
    Sql.withInstance(url, props, driverClass) { sql ->
      sql.eachRow("SHOW FULL COLUMNS FROM `${tableName.replace('`', '``')}`".toString()) { r ->
        def field = new Field()
        field.colName = r['Field']
        field.name = javaName(field.colName, false)
        def type = r['Type']
        field.type = typeMapping.find { p, t ->
          p.matcher(type).find()
        }.value
        field.comment = r['Comment']
        field.defaultVal = r['default']
        field.nullable = r['Null'] == "YES"
        field.isPrimary = r['Key'] == "PRI"
        // Counts KEY_COLUMN_USAGE rows for this column that reference another column, and sets the
        // flag only when the count is exactly 1.
        field.isForeign = sql.firstRow("SELECT COUNT(1) FROM information_schema.KEY_COLUMN_USAGE WHERE information_schema.KEY_COLUMN_USAGE.TABLE_SCHEMA=$dbName AND information_schema.KEY_COLUMN_USAGE.TABLE_NAME=$tableName AND information_schema.KEY_COLUMN_USAGE.COLUMN_NAME=$field.colName AND information_schema.KEY_COLUMN_USAGE.REFERENCED_COLUMN_NAME IS NOT NULL AND information_schema.KEY_COLUMN_USAGE.REFERENCED_COLUMN_NAME<>''")[0] == 1
        if (type.matches('varchar.*'))
          // Extracts the digits in the trailing parentheses, so "varchar(255)" gives 255; other
          // types leave length unset.
          field.length = Integer.parseInt(type.replaceAll(/^.*\((\d+)\)$/, '$1'))
        fields.add(field)
      }
    }
    return fields
  }
}
