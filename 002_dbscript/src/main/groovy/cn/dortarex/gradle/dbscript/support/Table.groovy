/*
 * Holds one table's metadata, with properties named like MySQL information_schema TABLES columns,
 * plus its nested Column list.
 */
package cn.dortarex.gradle.dbscript.support

import groovy.json.JsonOutput

class Table {
  String TABLE_CATALOG
  String TABLE_SCHEMA
  String TABLE_NAME
  String TABLE_TYPE
  String ENGINE
  String VERSION
  String ROW_FORMAT
  /**
   * Row counts and sizes are Strings, so the JSON output quotes them.
   */
  String TABLE_ROWS
  String AVG_ROW_LENGTH
  String DATA_LENGTH
  String MAX_DATA_LENGTH
  String INDEX_LENGTH
  String DATA_FREE
  String AUTO_INCREMENT
  String CREATE_TIME
  String UPDATE_TIME
  String CHECK_TIME
  String TABLE_COLLATION
  String CHECKSUM
  String CREATE_OPTIONS
  String TABLE_COMMENT

  List<Column> columns

  @Override
  String toString() {
    UnescapeUnicodeUtil.unescapeUnicode(JsonOutput.prettyPrint(JsonOutput.toJson(this)))
  }

}
