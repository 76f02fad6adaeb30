/*
 * Groups a table name, class name and comment with its primary key and field list.
 */
package cn.dortarex.gradle.dbscript.support

import groovy.json.JsonOutput

class ModelClass {
  String tableName
  String name
  String comment

  Field primaryKey
  List<Field> fields

  @Override
  String toString() {
    UnescapeUnicodeUtil.unescapeUnicode(JsonOutput.prettyPrint(JsonOutput.toJson(this)))
  }
}
