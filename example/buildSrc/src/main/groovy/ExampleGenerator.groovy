import cn.dortarex.generator.Table
import cn.dortarex.generator.dsl.Generator

/** The Generator that gradle.properties names: prints each table with its columns. */
class ExampleGenerator implements Generator {
  void setUp() {}

  void call(Table table) {
    println "${table.tableName}: ${table.columns*.columnName.join(', ')}"
  }

  void tearDown() {}
}
