/*
 * Turns JDBC metadata into Table values. table splits an optional schema prefix off the name,
 * reads the table's remarks through tables, then reads the primary key column names and the
 * columns, and marks each column that is a key. catalog picks the catalog argument for every
 * metadata call, and each metadata result set goes through rows, which reads it to the end and
 * closes it.
 */
package cn.dortarex.generator

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.ResultSet

/**
 * Reads tables from the JDBC metadata of an open connection. A dotted name is schema.table.
 */
class Database(val connection: Connection, private val datasource: JDBCConnectionConfiguration) {

    // the types whose size a puml file and its DDL keep
    private val sized = setOf("CHAR", "VARCHAR", "VARCHAR2", "NCHAR", "NVARCHAR", "NVARCHAR2", "BINARY", "VARBINARY",
            "DECIMAL", "NUMERIC", "NUMBER")

    /**
     * The null schema makes tables fall back to datasource.schema.
     */
    fun tableNames(): List<String> = tables(null, "%") { it.getString("TABLE_NAME") }

    fun table(name: String): Table {
        // For "example.t_dept" the schema is "example" and the table is "t_dept"; a name without a
        // dot gives a null schema.
        val schema = name.substringBeforeLast(".", "").ifEmpty { null }
        val tableName = name.substringAfterLast(".")
        val meta = connection.metaData
        // Takes the remarks of the first matching row, or empty if it has none; no row at all
        // raises the error whose message callers log.
        val remarks = tables(schema, tableName) { it.getString("REMARKS").orEmpty() }.firstOrNull()
                ?: throw IllegalArgumentException("table not found: $name")
        val catalog = catalog(schema)
        val keys = rows(meta.getPrimaryKeys(catalog, schema ?: datasource.schema, tableName)) { it.getString("COLUMN_NAME") }
        val columns = rows(meta.getColumns(catalog, schema ?: datasource.schema, tableName, "%")) {
            val type = it.getString("TYPE_NAME").uppercase()
            val digits = it.getInt("DECIMAL_DIGITS")
            // A DECIMAL with COLUMN_SIZE 10 and DECIMAL_DIGITS 2 gives "10,2", and a VARCHAR of 32
            // gives "32". A type outside sized, such as BIGINT, gives an empty size.
            val size = when {
                type !in sized -> ""
                digits > 0 -> "${it.getInt("COLUMN_SIZE")},$digits"
                else -> it.getInt("COLUMN_SIZE").toString()
            }
            // Only columnNoNulls counts as NOT NULL, so a column whose nullability is unknown is
            // read as nullable.
            Column(it.getString("COLUMN_NAME"), type, size, it.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                    it.getString("COLUMN_NAME") in keys, it.getString("REMARKS").orEmpty())
        }
        return Table(tableName, remarks, columns)
    }

    // MySQL keeps its databases as catalogs, the others as schemas
    private fun catalog(schema: String?) =
            if (schema != null && datasource.databaseDriver == DatabaseDriver.MYSQL) schema else datasource.catalog ?: connection.catalog

    private fun <T> tables(schema: String?, pattern: String, row: (ResultSet) -> T) =
            rows(connection.metaData.getTables(catalog(schema), schema ?: datasource.schema, pattern, arrayOf("TABLE")), row)

    private fun <T> rows(rs: ResultSet, row: (ResultSet) -> T): List<T> = rs.use { generateSequence { if (rs.next()) row(rs) else null }.toList() }
}
