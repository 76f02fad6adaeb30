/*
 * Converts between puml entity text and Table values and builds SQL from them. toTables is the one
 * parser: every public operation reads its source through it. It may then map each column to a
 * driver's types with convert, and finally either writes puml again with write or renders DDL with
 * createTable and definition. update compares two parsed sources table by table and column by
 * column. All files are read and written as UTF-8.
 */
package cn.dortarex.generator.puml

import cn.dortarex.generator.Column
import cn.dortarex.generator.DatabaseDriver
import cn.dortarex.generator.Table
import java.io.File
import java.io.PrintWriter

/**
 * Reads and writes tables as PlantUML entities, one line a column:
 *
 *     entity "comment of the table" as t_user {
 *       * id : BIGINT <<PK>> -- comment of the column
 *       user_name : VARCHAR(32)
 *     }
 *
 * A star marks NOT NULL. The type is the database's, with its size in brackets when it takes one.
 */
object PumlConverter {
    /**
     * Group 1 is the optional quoted comment and group 2 the table name, which may contain dots;
     * the opening brace must be on the same line.
     */
    private val entity = Regex("""^\s*entity\s+(?:"([^"]*)"\s+as\s+)?([\w.]+)\s*\{""")
    /**
     * The groups are, in order: the star, the column name, the type (which stops before a bracket,
     * a '<' or a '-'), the size in brackets, the PK marker and the comment after '--'. For
     * "*id:bigint<<PK>>--goods id" they give "*", "id", "bigint", "", "<<PK>>" and "goods id".
     */
    private val column = Regex("""^\s*(\*)?\s*(\w+)\s*:\s*([^(<\-]+?)\s*(?:\(([^)]*)\))?\s*(<<PK>>)?\s*(?:--\s*(.*?))?\s*$""")

    fun toTables(file: File): List<Table> {
        val tables = mutableListOf<Table>()
        // Holds the entity being read, rebuilt with each column added; it is null between
        // entities.
        var table: Table? = null
        file.forEachLine(Charsets.UTF_8) { line ->
            val current = table
            if (current == null) {
                // Outside an entity only a header is looked for, so @startuml and other lines are
                // skipped.
                entity.find(line)?.let { table = Table(it.groupValues[2], it.groupValues[1]) }
            } else if (line.trim() == "}") {
                tables += current
                table = null
            } else {
                // Lines inside an entity that do not match the column pattern are skipped.
                column.find(line)?.let {
                    val (notNull, name, type, size, key, remarks) = it.destructured
                    // The type is uppercased and blanks are taken out of the size, so "decimal(
                    // 10, 2 )" becomes DECIMAL with size "10,2". A line without a star gives a
                    // nullable column.
                    table = current.copy(columns = current.columns + Column(name, type.uppercase(), size.replace(" ", ""),
                            notNull.isEmpty(), key.isNotEmpty(), remarks))
                }
            }
        }
        return tables
    }

    fun write(tables: List<Table>, out: File) {
        out.parentFile?.mkdirs()
        out.printWriter(Charsets.UTF_8).use { pw ->
            pw.println("@startuml")
            tables.forEach { table ->
                pw.println(if (table.remarks.isEmpty()) "entity ${table.tableName} {" else "entity \"${table.remarks}\" as ${table.tableName} {")
                table.columns.forEach {
                    // A non-null key column comes out as "  * id : BIGINT <<PK>> -- goods id",
                    // which the column pattern parses back unchanged.
                    pw.println("  " + (if (it.nullable) "" else "* ") + "${it.columnName} : ${type(it)}"
                            + (if (it.primaryKey) " <<PK>>" else "") + (if (it.remarks.isEmpty()) "" else " -- ${it.remarks}"))
                }
                pw.println("}")
            }
            pw.println("@enduml")
        }
    }

    /**
     * Parsing and writing again normalizes spacing and case.
     */
    fun compile(src: File, out: File) = write(toTables(src), out)

    fun toMysql(src: File, out: File) = write(toTables(src).map { convert(it, DatabaseDriver.MYSQL) }, out)

    fun toOracle(src: File, out: File) = write(toTables(src).map { convert(it, DatabaseDriver.ORACLE) }, out)

    fun toMySqlDDL(src: File, out: File, quote: Boolean) = ddl(src, out, DatabaseDriver.MYSQL, quote)

    fun toOracleDDL(src: File, out: File, quote: Boolean) = ddl(src, out, DatabaseDriver.ORACLE, quote)

    fun toMysqlDDLUpdate(old: File, src: File, pw: PrintWriter, quote: Boolean) = update(old, src, pw, DatabaseDriver.MYSQL, quote)

    fun toOracleDDLUpdate(old: File, src: File, pw: PrintWriter, quote: Boolean) = update(old, src, pw, DatabaseDriver.ORACLE, quote)

    /**
     * VARCHAR with size "32" gives "VARCHAR(32)"; an empty size adds no brackets.
     */
    private fun type(column: Column) = column.typeName + if (column.size.isEmpty()) "" else "(${column.size})"

    /** The column with its type mapped to the driver's, keeping the size where the new type takes one. */
    private fun convert(column: Column, driver: DatabaseDriver): Column {
        val size = column.size
        val type = when (driver) {
            // NUMBER with a comma in its size becomes DECIMAL. Otherwise it becomes INT up to 10
            // digits and BIGINT above that, and a missing size counts as 19 digits. So
            // NUMBER(10,2) gives DECIMAL, NUMBER(10) gives INT and NUMBER(12) gives BIGINT.
            DatabaseDriver.MYSQL -> when (column.typeName) {
                "VARCHAR2", "NVARCHAR2" -> "VARCHAR"
                "NUMBER" -> when {
                    size.contains(",") -> "DECIMAL"
                    (size.toIntOrNull() ?: 19) <= 10 -> "INT"
                    else -> "BIGINT"
                }
                "DATE" -> "DATETIME"
                "CLOB" -> "LONGTEXT"
                "BLOB" -> "LONGBLOB"
                else -> column.typeName
            }
            DatabaseDriver.ORACLE -> when (column.typeName) {
                "VARCHAR", "NVARCHAR" -> "VARCHAR2"
                "TINYINT", "SMALLINT", "INT", "INTEGER", "BIGINT", "DECIMAL", "NUMERIC", "DOUBLE", "FLOAT" -> "NUMBER"
                "DATETIME" -> "DATE"
                "TEXT", "MEDIUMTEXT", "LONGTEXT" -> "CLOB"
                "MEDIUMBLOB", "LONGBLOB" -> "BLOB"
                else -> column.typeName
            }
            // OTHER keeps every type as written.
            DatabaseDriver.OTHER -> column.typeName
        }
        // An integer type mapped to NUMBER without a size takes its digit count, so BIGINT becomes
        // NUMBER(19) and INT becomes NUMBER(10). A NUMBER turned into INT or BIGINT loses its
        // size, while DECIMAL(10,2) turned into NUMBER keeps "10,2".
        return column.copy(typeName = type, size = when {
            type == "NUMBER" && size.isEmpty() -> mapOf("TINYINT" to "3", "SMALLINT" to "5", "INT" to "10", "INTEGER" to "10",
                    "BIGINT" to "19")[column.typeName].orEmpty()
            column.typeName == "NUMBER" && type != "DECIMAL" -> ""
            else -> size
        })
    }

    private fun convert(table: Table, driver: DatabaseDriver) = table.copy(columns = table.columns.map { convert(it, driver) })

    /**
     * With quote off the name is used bare.
     */
    private fun name(name: String, driver: DatabaseDriver, quote: Boolean) = when {
        !quote -> name
        driver == DatabaseDriver.MYSQL -> "`$name`"
        else -> "\"$name\""
    }

    /**
     * Doubles single quotes, so it's becomes 'it''s'.
     */
    private fun text(text: String) = "'" + text.replace("'", "''") + "'"

    /**
     * The inline COMMENT is only for MySQL; the other drivers get COMMENT ON statements from
     * columnComment.
     */
    private fun definition(column: Column, driver: DatabaseDriver, quote: Boolean) =
            name(column.columnName, driver, quote) + " " + type(column) + (if (column.nullable) "" else " NOT NULL") +
                    if (driver == DatabaseDriver.MYSQL && column.remarks.isNotEmpty()) " COMMENT ${text(column.remarks)}" else ""

    private fun createTable(table: Table, driver: DatabaseDriver, quote: Boolean): String {
        val tableName = name(table.tableName, driver, quote)
        // The key columns share one PRIMARY KEY clause after the definitions; with no key column
        // there is no clause.
        val lines = table.columns.map { definition(it, driver, quote) } +
                table.columns.filter { it.primaryKey }.map { name(it.columnName, driver, quote) }
                        .let { if (it.isEmpty()) listOf() else listOf("PRIMARY KEY (${it.joinToString(", ")})") }
        val sql = StringBuilder("CREATE TABLE $tableName (\n  ${lines.joinToString(",\n  ")}\n)")
        // MySQL puts the table comment before the semicolon. The others end the statement first,
        // then add COMMENT ON TABLE and a COMMENT ON COLUMN for each column with remarks.
        if (driver == DatabaseDriver.MYSQL) {
            if (table.remarks.isNotEmpty()) sql.append(" COMMENT ${text(table.remarks)}")
            sql.append(";\n")
        } else {
            sql.append(";\n")
            if (table.remarks.isNotEmpty()) sql.append("COMMENT ON TABLE $tableName IS ${text(table.remarks)};\n")
            table.columns.forEach { sql.append(columnComment(table, it, quote)) }
        }
        return sql.toString()
    }

    /**
     * Names are quoted Oracle-style; it is only reached on the non-MySQL paths.
     */
    private fun columnComment(table: Table, column: Column, quote: Boolean) = if (column.remarks.isEmpty()) "" else
        "COMMENT ON COLUMN ${name(table.tableName, DatabaseDriver.ORACLE, quote)}.${name(column.columnName, DatabaseDriver.ORACLE, quote)}" +
                " IS ${text(column.remarks)};\n"

    /**
     * Each statement already ends in a newline, so joining with "\n" leaves a blank line between
     * tables.
     */
    private fun ddl(src: File, out: File, driver: DatabaseDriver, quote: Boolean) =
            out.writeText(toTables(src).joinToString("\n") { createTable(convert(it, driver), driver, quote) }, Charsets.UTF_8)

    /** CREATE TABLE for a table that old lacks; for one it has, the columns added, changed and dropped. */
    private fun update(old: File, src: File, pw: PrintWriter, driver: DatabaseDriver, quote: Boolean) {
        // Both sides are converted to the target driver first, so types are compared in the same
        // form.
        val before = toTables(old).map { convert(it, driver) }.associateBy { it.tableName }
        toTables(src).map { convert(it, driver) }.forEach { table ->
            val was = before[table.tableName]
            // A table new in src gets its full CREATE TABLE, and its columns are not compared.
            if (was == null) {
                pw.println(createTable(table, driver, quote))
                return@forEach
            }
            val alter = "ALTER TABLE ${name(table.tableName, driver, quote)}"
            val columns = was.columns.associateBy { it.columnName }
            table.columns.forEach {
                val column = columns[it.columnName]
                // Columns are compared as whole data values, so a different type, size,
                // nullability, key flag or comment counts as a change.
                val action = when {
                    column == null -> "ADD"
                    column != it -> "MODIFY"
                    else -> return@forEach
                }
                // MySQL gives one line such as "ALTER TABLE `t_goods` MODIFY COLUMN `goods_name`
                // VARCHAR(128) NOT NULL COMMENT ...". Other drivers bracket the definition and
                // follow it with the comment statement, trimmed so that println adds the final
                // newline.
                pw.println(if (driver == DatabaseDriver.MYSQL) "$alter $action COLUMN ${definition(it, driver, quote)};"
                else ("$alter $action (${definition(it, driver, quote)});\n" + columnComment(table, it, quote)).trimEnd())
            }
            val names = table.columns.map { it.columnName }
            // Columns found only in old are dropped; a table found only in old produces nothing,
            // since the loop runs over src.
            was.columns.filter { it.columnName !in names }.forEach {
                pw.println("$alter DROP COLUMN ${name(it.columnName, driver, quote)};")
            }
        }
    }
}
