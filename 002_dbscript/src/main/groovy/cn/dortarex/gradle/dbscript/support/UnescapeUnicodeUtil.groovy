/*
 * Turns the backslash-u escapes (four hex digits) that JsonOutput writes back into their characters,
 * so comments in any language read as written.
 */
package cn.dortarex.gradle.dbscript.support

class UnescapeUnicodeUtil {

  static String unescapeUnicode(String text) {
    text?.replaceAll(/\\u([0-9a-fA-F]{4})/) { all, hex ->
      ((char) Integer.parseInt(hex, 16)).toString()
    }
  }
}
