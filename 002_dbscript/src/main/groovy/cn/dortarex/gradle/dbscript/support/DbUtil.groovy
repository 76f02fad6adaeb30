/*
 * Reads MySQL table metadata from INFORMATION_SCHEMA and SHOW FULL COLUMNS into Table and Column
 * objects. Each public method opens its own connection from the extension's url, credentials and
 * driver class, and closes it when the closure ends. copyProperties maps each row by the target's
 * property names, so those names must match the column labels. Loading columns opens a separate
 * connection per table while the outer query is still open.
 */
package cn.dortarex.gradle.dbscript.support

import cn.dortarex.gradle.dbscript.DbScriptExtension
import groovy.sql.Sql

class DbUtil {

  /**
   * When withColumns is false, table.columns stays unset and the extra query per table is skipped.
   */
  static List<Table> tables(DbScriptExtension extension, boolean withColumns) {
    def props = [user: extension.username, password: extension.password, allowMultiQueries: 'true'] as Properties

    List tables = []

    // The GString is handed to eachRow, so Groovy Sql binds extension.dbName as a parameter.
    Sql.withInstance(extension.url, props, extension.driverClass) { sql ->
      sql.eachRow("""SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ENGINE, VERSION, ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH, DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME, TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ${extension.dbName}""") { r ->
        def table = new Table()
        copyProperties(r, table)
        if (withColumns)
          table.columns = columns(extension, table.TABLE_NAME)
        tables.add(table)
      }
    }
    tables
  }

  static List<Table> tables(DbScriptExtension extension, String... tableName) {
    def props = [user: extension.username, password: extension.password, allowMultiQueries: 'true'] as Properties

    List tables = []
    String tableNames = ""
    // Builds a quoted, comma-separated list for printing; for example, names a and b give 'a','b'.
    tableName.eachWithIndex { String name, int i ->
      tableNames += "'$name'"
      if (i < tableName.length - 1)
        tableNames += ','
    }
    println(tableNames)
    Sql.withInstance(extension.url, props, extension.driverClass) { sql ->
      // table names and schema are bound as statement parameters
      def placeholders = tableName.collect { '?' }.join(',')
      // Parameters follow the placeholder order: the table names first, then the schema for the
      // final ?.
      sql.eachRow("SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ENGINE, VERSION, ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH, DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME, TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (" + placeholders + ") AND TABLE_SCHEMA = ?", (tableName as List) + extension.dbName) { r ->
        def table = new Table()
        copyProperties(r, table)
        table.columns = columns(extension, table.TABLE_NAME)
        tables.add(table)
      }
    }
    tables
  }

  static List<Column> columns(DbScriptExtension extension, String tableName) {
    def props = [user: extension.username, password: extension.password, allowMultiQueries: 'true'] as Properties

    List columns = []

    Sql.withInstance(extension.url, props, extension.driverClass) { sql ->
      sql.eachRow("SHOW FULL COLUMNS FROM `${tableName.replace('`', '``')}`".toString()) { r ->
        def column = new Column()
        copyProperties(r, column)
        columns.add(column)
      }
    }
    columns
  }

  // copies every property of target, except class, metaClass and columns, from the source row
  static def copyProperties(def source, def target) {
    // Only the target's properties are read, so extra row columns are ignored.
    target.properties.each { key, value ->
      if (!(key in ['class', 'metaClass', 'columns'])) {
        target[key] = source[key]
      }
    }
  }
}
