/*
 * Holds one column's mapping: column and property names, type, length, comment, key flags,
 * nullability and default.
 */
package cn.dortarex.gradle.dbscript.support

import groovy.json.JsonOutput

class Field {
  String colName
  String name
  String type
  Integer length
  String comment
  boolean isPrimary
  boolean nullable
  def defaultVal
  boolean isForeign

  @Override
  String toString() {
    // Renders every property as pretty-printed JSON, then applies
    // UnescapeUnicodeUtil.unescapeUnicode.
    UnescapeUnicodeUtil.unescapeUnicode(JsonOutput.prettyPrint(JsonOutput.toJson(this)))
  }
}
