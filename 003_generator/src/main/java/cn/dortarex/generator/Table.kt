package cn.dortarex.generator

/**
 * A table as the database metadata or a puml entity gives it. The size is what the type takes in
 * brackets, such as "32" or "10,2", and empty for a type without one.
 */
data class Column(val columnName: String, val typeName: String, val size: String = "", val nullable: Boolean = true,
                  val primaryKey: Boolean = false, val remarks: String = "")

data class Table(val tableName: String, val remarks: String = "", val columns: List<Column> = listOf())
