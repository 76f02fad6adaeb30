/*
 * Holds one database column's descriptive fields and prints them as indented JSON.
 */
package cn.dortarex.gradle.dbscript.support

import groovy.json.JsonOutput

class Column {
  String Field
  String Type
  String Collation
  String Null
  String Key
  String Default
  String Extra
  String Privileges
  String Comment

  @Override
  String toString() {
    UnescapeUnicodeUtil.unescapeUnicode(JsonOutput.prettyPrint(JsonOutput.toJson(this)))
  }
}
