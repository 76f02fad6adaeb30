/*
 * Carries the build settings: where tables come from (dataType), which tables and generators run,
 * and where the puml sources, diagrams and SQL live. use lends a Database on a fresh connection to
 * a block. The puml file functions pair each source with its diagram or SQL file by file name.
 */
package cn.dortarex.generator

import cn.dortarex.generator.dsl.Generator
import cn.dortarex.generator.dsl.Generators
import java.io.File
import java.sql.DriverManager

/**
 * The `generator` extension. Paths are relative to basePath; the output folders are made when a
 * file in them is asked for.
 */
class GeneratorExtension {
    val datasource = JDBCConnectionConfiguration()

    var replaceAll = false
    var sqlQuote = true
    var basePath = File(".")
    var dir = ""
    var basePackageName = ""
    var packageName = ""
    var module = ""
    var moduleName = ""
    var projectName = ""
    var primaryKeyName = "id"
    var tablePrefix = ""
    var remarks = ""
    var dataType = Generators.database
    var pumlSrc = "puml/src"
    var pumlDatabaseDriver = DatabaseDriver.OTHER
    var pumlDatabase = "puml/database"
    var pumlOutput = "build/gen/puml"
    var pumlOutputFileFormat = "PNG"
    var sqlOutput = "database/ddl"
    var settings: MutableMap<String, Any> = mutableMapOf()
    var tableNames: Array<String> = arrayOf()
    var pumlTableNames: Array<String> = arrayOf()
    var generators: Array<Generator> = arrayOf()

    fun file(path: String): File = basePath.resolve(path)

    /** Opens a connection to the datasource for the block and closes it after. */
    fun <T> use(block: Database.() -> T): T {
        // Loads the driver class by name only when one is set; otherwise DriverManager has to find
        // a driver on its own.
        if (!datasource.driverClass.isNullOrEmpty()) Class.forName(datasource.driverClass)
        // The connection is closed when the block returns or throws, so the Database must not be
        // kept after the block.
        return DriverManager.getConnection(datasource.url, datasource.username, datasource.password).use {
            Database(it, datasource).block()
        }
    }

    val pumlSrcSources: List<File>
        get() = pumlFiles(pumlSrc)

    /**
     * The src sources come before the database ones, and each group is sorted by path.
     */
    val pumlSources: List<File>
        get() = pumlSrcSources + pumlFiles(pumlDatabase)

    fun pumlOutputFile(file: File) = File(folder(pumlOutput), file.name)

    /**
     * For shop.puml this gives shop.sql inside the sqlOutput folder.
     */
    fun pumlSqlOutputFile(file: File) = File(folder(sqlOutput), file.nameWithoutExtension + ".sql")

    fun pumlSqlUpdateOutputFile() = File(folder(sqlOutput), "update.sql")

    /**
     * Keeps only files ending in .puml. A missing folder makes listFiles return null, and orEmpty
     * turns that into an empty list.
     */
    private fun pumlFiles(path: String) = file(path).listFiles { f -> f.extension == "puml" }.orEmpty().sorted()

    private fun folder(path: String) = file(path).apply { mkdirs() }
}
