/*
 * Runs every script closure against the column models loaded for each table, either passing an
 * output directory or collecting the closures' return values.
 */
package cn.dortarex.gradle.dbscript.support

import cn.dortarex.gradle.dbscript.support.db.MySqlDbUtil

class DbScriptGenerator {

  static generate(List<String> tableNames, String out, List<Closure> scripts) {

    File outputFile = new File(out)
    outputFile.mkdirs()

    tableNames.each { tableName ->
      scripts.each { script ->
        def resultFile = script(MySqlDbUtil.models(tableName), outputFile)
        println "生成:${resultFile}"
      }
    }
  }

  static generate(List<String> tableNames, List<Closure> scripts) {
    def results = []
    tableNames.each { tableName ->
      scripts.each { script ->
        def result = script(MySqlDbUtil.models(tableName), null)
        results.add(result)
      }
    }
    // Results are ordered table by table, then script by script within each table.
    results
  }
}
