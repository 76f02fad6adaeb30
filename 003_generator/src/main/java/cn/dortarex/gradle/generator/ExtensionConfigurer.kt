/*
 * Fills a GeneratorExtension from Gradle project properties, so generator settings can come from
 * -P flags or gradle.properties. Datasource values try a generator.-prefixed key first and then
 * the bare datasource. key; most other settings read one generator. key and fall back to a fixed
 * default or the project name. Project properties not claimed by the listed prefixes are copied
 * into a settings map for the templates. Three comma-separated properties become arrays, and one
 * of them names Generator classes that are created by reflection.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.generator.DatabaseDriver
import cn.dortarex.generator.GeneratorExtension
import cn.dortarex.generator.dsl.Generator
import cn.dortarex.generator.dsl.Generators
import org.gradle.api.Action
import org.gradle.api.Project

internal class ExtensionConfigurer(private val project: Project) : Action<GeneratorExtension> {
    override fun execute(ext: GeneratorExtension) {

        ext.datasource {
            // url becomes an empty string when neither key is set.
            url = (project.findProperty("generator.datasource.url") as? String?
                    ?: project.findProperty("datasource.url") as? String?).orEmpty()
            // catalog and schema stay null when unset, while username and password fall back to
            // root.
            catalog = project.findProperty("generator.datasource.catalog") as? String?
                    ?: project.findProperty("datasource.catalog") as? String?
            schema = project.findProperty("generator.datasource.schema") as? String?
                    ?: project.findProperty("datasource.schema") as? String?
            username = project.findProperty("generator.datasource.username") as? String?
                    ?: project.findProperty("datasource.username") as? String?
                            ?: "root"
            password = project.findProperty("generator.datasource.password") as? String?
                    ?: project.findProperty("datasource.password") as? String?
                            ?: "root"
            // driverClass falls back to an empty string rather than null.
            driverClass = project.findProperty("generator.datasource.driverClass") as? String?
                    ?: project.findProperty("datasource.driverClass") as? String?
                            ?: ""
        }

        // String.toBoolean gives true only for "true" ignoring case, so any other text means
        // false; an absent key gives false for replaceAll and true for sqlQuote.
        ext.replaceAll = (project.findProperty("generator.replaceAll") as? String)?.toBoolean() ?: false
        ext.sqlQuote = (project.findProperty("generator.sqlQuote") as? String)?.toBoolean() ?: true

        // basePath is the project's own directory.
        ext.basePath = project.file("./")

        ext.dir = project.findProperty("generator.dir") as? String ?: ""
        ext.basePackageName = project.findProperty("generator.basePackageName") as? String ?: ""
        ext.packageName = project.findProperty("generator.packageName") as? String ?: ""
        ext.module = project.findProperty("generator.module") as? String ?: ""
        ext.moduleName = project.findProperty("generator.moduleName") as? String ?: ""
        // projectName falls back to the Gradle project name, not to an empty string.
        ext.projectName = project.findProperty("generator.projectName") as? String ?: project.name
        ext.primaryKeyName = project.findProperty("generator.primaryKeyName") as? String ?: "id"
        ext.tablePrefix = project.findProperty("generator.tablePrefix") as? String ?: ""
        ext.remarks = project.findProperty("generator.remarks") as? String ?: ""
        // PrintTaskConfigurer switches on this value.
        ext.dataType = project.findProperty("generator.dataType") as? String ?: Generators.database

        ext.pumlSrc = project.findProperty("generator.puml.src") as? String ?: "puml/src"
        // With no explicit puml driver, the id of the datasource's databaseDriver is used, so this
        // must come after the datasource block above; fromProductName turns the string back into a
        // DatabaseDriver.
        val pumlDatabaseDriver: String = project.findProperty("generator.puml.database-driver") as? String
                ?: ext.datasource.databaseDriver.id
        ext.pumlDatabaseDriver = DatabaseDriver.fromProductName(pumlDatabaseDriver)
        ext.pumlDatabase = project.findProperty("generator.puml.database") as? String ?: "puml/database"
        ext.pumlOutput = project.findProperty("generator.puml.output") as? String ?: "build/gen/puml"
        ext.pumlOutputFileFormat = project.findProperty("generator.puml.output.file-format") as? String ?: "PNG"

        ext.sqlOutput = project.findProperty("generator.sqlOutput") as? String ?: "database/ddl"

        // remaining project properties are handed to the templates as settings
        ext.settings = mutableMapOf<String, Any>().also { map ->
            project.properties.forEach { key, value ->
                if (value != null && key != null && key != "extra"
                        && !key.startsWith("generator.")
                        && !key.startsWith("tableName")
                        && !key.startsWith("puml.")
                        && !key.startsWith("pumlTableName")
                        && !key.startsWith("database")
                        && !key.startsWith("datasource")
                        && !key.startsWith("kotlin")
                ) {
                    // Only non-null values are kept; e.g. foo=1 lands in settings["foo"], while
                    // generator.dir, datasource.url or any key starting with database does not.
                    map[key] = value
                }
            }
        }

        // Blank entries are dropped and the rest trimmed, so " a, ,b" gives [a, b] and an absent
        // property gives an empty array.
        ext.tableNames = ((project.findProperty("generator.tableNames") as? String
                ?: "")
                .split(",")
                .asSequence()
                .filter { it.isNotBlank() }
                .map { it.trim() }
                .toList()).toTypedArray()
        // Slashes become dots and entries are not trimmed; e.g. "sys/user" gives "sys.user".
        ext.pumlTableNames = ((project.findProperty("generator.puml.tableNames") as? String
                ?: "")
                .split(",")
                .asSequence()
                .filter { it.isNotBlank() }
                .map { it.replace("/", ".") }
                .toList()).toTypedArray()
        ext.generators = ((project.findProperty("generator.generators") as? String
                ?: "")
                .split(",")
                .asSequence()
                .filter { it.isNotBlank() }
                .map {
                    // Each entry must name a class with a no-argument constructor that implements
                    // Generator; a missing class or a failed cast throws while the extension is
                    // configured.
                    Class.forName(it.trim()).newInstance() as Generator
                }
                .toList()).toTypedArray()
    }
}
