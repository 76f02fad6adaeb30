/*
 * Runs the plug-in in throwaway Gradle builds against a local MySQL database and checks the output
 * and files each task leaves. run writes gradle.properties with the datasource settings and builds
 * a script whose classpath holds the plug-in, PlantUML, the MySQL driver and RecordingGenerator.
 * schema loads the example schema once before the tests. sql runs statements directly, which shows
 * that the generated MySQL DDL is accepted.
 */
package cn.dortarex.gradle.generator

import cn.dortarex.gradle.app.GradleBuild
import net.sourceforge.plantuml.SourceFileReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.sql.DriverManager

class GeneratorPluginTest {

    /**
     * Gives each test a fresh project folder, so files from one test do not reach the next.
     */
    @Rule
    @JvmField
    val folder = TemporaryFolder()

    companion object {
        const val URL = "jdbc:mysql://localhost:3306/example?useSSL=false&characterEncoding=utf8&useInformationSchema=true"

        // Has one commented and one uncommented entity, a quote in a comment and a sized DECIMAL.
        // It is already in the form write produces, so compiling it for MySQL returns it
        // unchanged.
        const val SHOP = """@startuml
entity "goods" as t_goods {
  * id : BIGINT <<PK>> -- goods id
  * goods_name : VARCHAR(64) -- it's the name
  price : DECIMAL(10,2)
}
entity t_order {
  * id : INT <<PK>>
  created : DATETIME
}
@enduml
"""

        // Puts the database name before the query string of the shared test URL and adds
        // allowMultiQueries, so a whole schema or DDL file runs in one execute call.
        fun sql(sql: String, database: String = "") = DriverManager.getConnection(
                GradleBuild.getDB_URL().replace("/?", "/$database?") + "&characterEncoding=utf8&allowMultiQueries=true", "root", "root")
                .use { it.createStatement().execute(sql) }

        @BeforeClass
        @JvmStatic
        fun schema() {
            // Registers the driver before DriverManager is asked for a connection.
            Class.forName("com.mysql.jdbc.Driver")
            // The path is relative to the working directory and points into the example module.
            sql(File("../example/src/main/resources/sql/schema.sql").readText())
        }
    }

    private fun file(path: String) = File(folder.root, path)

    /** Runs the task in a build that applies the plug-in with these gradle.properties; the java -version lines that Debian's gradle prints are left out. */
    private fun run(task: String, properties: String = "", script: String = "", succeeds: Boolean = true): String {
        // The given properties are appended after the datasource lines.
        file("gradle.properties").writeText("datasource.url=$URL\ndatasource.driverClass=com.mysql.jdbc.Driver\n$properties")
        return GradleBuild.run(folder, """
            buildscript { dependencies { classpath files(${GradleBuild.classpath(GeneratorPlugin::class.java, KotlinVersion::class.java,
                SourceFileReader::class.java, Class.forName("com.mysql.jdbc.Driver"), RecordingGenerator::class.java)}) } }
            apply plugin: cn.dortarex.gradle.generator.GeneratorPlugin
            $script
        """, task, succeeds).replace(Regex("(?m)^(openjdk version|OpenJDK ).*\n"), "").trimEnd()
    }

    /**
     * Writes SHOP into puml/src, the default pumlSrc folder.
     */
    private fun shop() = file("puml/src/shop.puml").apply { parentFile.mkdirs(); writeText(SHOP) }

    @Test
    fun generateRunsTheGeneratorsOverDatabaseOrPumlTables() {
        shop()
        val generators = "generator.generators=cn.dortarex.gradle.generator.RecordingGenerator\n"
        // Tables come from the database in the order given, each listed with its columns between
        // one setUp and one tearDown.
        assertEquals("setUp\nt_dept(id,dept_name,remark)\nt_user(id,user_name,age,enabled,dept_id)\ntearDown",
                run("generate", generators + "generator.tableNames=t_dept, t_user"))
        // Only the part after the slash is compared, so only t_order from the puml source is
        // generated.
        assertEquals("setUp\nt_order(id,created)\ntearDown",
                run("generate", generators + "generator.dataType=puml\ngenerator.puml.tableNames=x/t_order"))
    }

    @Test
    fun printListsTheTablesOfTheDatabaseOrThePumlFiles() {
        shop()
        // With no dataType set, the tables are read from the database.
        assertEquals("t_dept,t_user", run("print"))
        assertEquals("t_goods,t_order", run("print", "generator.dataType=puml"))
    }

    @Test
    fun pumlDatabaseDrawsTheNamedTablesAndLogsOneThatDoesNotExist() {
        // A missing table is logged and the other named tables are still drawn.
        val out = run("pumlDatabase", "generator.puml.tableNames=example/t_dept,t_none,t_user")
        assertTrue(out, out.contains("table not found: t_none"))
        val puml = file("puml/database/database.puml").readText()
        // The table comment becomes the quoted entity name, and the key column gets its star and
        // PK marker.
        assertTrue(puml, puml.contains("entity \"部门\" as t_dept {\n  * id : BIGINT <<PK>> -- 部门编号\n"))
        assertTrue(puml, puml.contains("  remark : VARCHAR(255) -- 备注\n}\nentity \"user\" as t_user {"))
    }

    @Test
    fun pumlRenderWritesAnImagePerSource() {
        shop()
        run("pumlRender")
        assertTrue(file("puml/png/shop.png").length() > 0)
    }

    @Test
    fun pumlCompileRewritesASourceInTheCanonicalForm() {
        file("puml/src/shop.puml").apply { parentFile.mkdirs() }.writeText(
                "@startuml\nentity \"goods\"  as t_goods{\n*id:bigint<<PK>>--goods id\n  price : decimal( 10, 2 )\n}\n@enduml\n")
        run("pumlCompile")
        assertEquals("@startuml\nentity \"goods\" as t_goods {\n  * id : BIGINT <<PK>> -- goods id\n  price : DECIMAL(10,2)\n}\n@enduml\n",
                file("puml/src/shop.puml").readText())
    }

    @Test
    fun pumlToDDLWritesMySqlThatRunsAndOracle() {
        shop()
        run("pumlToDDL")
        val mysql = file("database/ddl/shop.sql").readText()
        // By default the DDL targets MySQL with backtick quoting and inline comments.
        assertTrue(mysql, mysql.contains("CREATE TABLE `t_goods` (\n  `id` BIGINT NOT NULL COMMENT 'goods id',\n"))
        // Runs the generated DDL in a fresh database and inserts a row, so the statements must run
        // and the DECIMAL column must take a fractional price.
        sql("DROP DATABASE IF EXISTS generator_test; CREATE DATABASE generator_test DEFAULT CHARACTER SET utf8mb4")
        sql(mysql, "generator_test")
        sql("INSERT INTO t_goods (id, goods_name, price) VALUES (1, 'x', 1.25)", "generator_test")

        // For unquoted Oracle output, BIGINT becomes NUMBER(19), INT becomes NUMBER(10) and
        // DATETIME becomes DATE, and the comments become separate statements with the quote
        // doubled.
        run("pumlToDDL", "generator.puml.database-driver=Oracle\ngenerator.sqlQuote=false")
        assertEquals("""CREATE TABLE t_goods (
  id NUMBER(19) NOT NULL,
  goods_name VARCHAR2(64) NOT NULL,
  price NUMBER(10,2),
  PRIMARY KEY (id)
);
COMMENT ON TABLE t_goods IS 'goods';
COMMENT ON COLUMN t_goods.id IS 'goods id';
COMMENT ON COLUMN t_goods.goods_name IS 'it''s the name';

CREATE TABLE t_order (
  id NUMBER(10) NOT NULL,
  created DATE,
  PRIMARY KEY (id)
);
""", file("database/ddl/shop.sql").readText())
    }

    @Test
    fun pumlToFileCompilesForTheSameDriverAndConvertsForAnother() {
        shop()
        run("pumlToFile")
        // Converting to the driver already in use leaves SHOP unchanged.
        assertEquals(SHOP, file("build/gen/puml/shop.puml").readText())
        // Lowercase "oracle" selects the same driver as "Oracle" above.
        run("pumlToFile", "generator.puml.database-driver=oracle")
        val oracle = file("build/gen/puml/shop.puml").readText()
        assertTrue(oracle, oracle.contains("  * goods_name : VARCHAR2(64) -- it's the name\n  price : NUMBER(10,2)\n"))
    }

    @Test
    fun pumlToDDLUpdateAddsModifiesAndDropsColumnsAndCreatesNewTables() {
        shop()
        // The compiled copy in build/gen/puml holds the state before the edit.
        run("pumlToFile")
        // Widens goods_name, removes price, adds remark to t_order and appends a table with no key
        // or NOT NULL column.
        file("puml/src/shop.puml").writeText(SHOP.replace("VARCHAR(64)", "VARCHAR(128)").replace("  price : DECIMAL(10,2)\n", "")
                .replace("  created : DATETIME\n", "  created : DATETIME\n  remark : VARCHAR(255)\n") + "entity t_new {\n  id : INT\n}\n")
        run("pumlToDDLUpdate")
        // t_new has no PRIMARY KEY clause, since none of its columns is marked.
        assertEquals("""ALTER TABLE `t_goods` MODIFY COLUMN `goods_name` VARCHAR(128) NOT NULL COMMENT 'it''s the name';
ALTER TABLE `t_goods` DROP COLUMN `price`;
ALTER TABLE `t_order` ADD COLUMN `remark` VARCHAR(255);
CREATE TABLE `t_new` (
  `id` INT
);

""", file("database/ddl/update.sql").readText())
    }

    @Test
    fun pumlRunsTheFourPumlTasks() {
        shop()
        run("puml")
        // Checks for the diagram copy, the DDL and the update script.
        listOf("build/gen/puml/shop.puml", "database/ddl/shop.sql", "database/ddl/update.sql").forEach { assertTrue(it, file(it).exists()) }
    }

    @Test
    fun propertiesAndTheDatasourceConfigureTheExtension() {
        // The properties set the URL, the table names and sqlQuote, while the script sets the
        // password on the datasource.
        val out = run("show", "generator.datasource.url=jdbc:oracle:thin:@db:1521:x\ngenerator.puml.tableNames=a/b, c\ngenerator.sqlQuote=no", """
            configure(generator.datasource) { password = 'secret' }
            task show { doLast { print "${'$'}{generator.datasource.url} ${'$'}{generator.pumlDatabaseDriver} ${'$'}{generator.pumlTableNames} ${'$'}{generator.sqlQuote} ${'$'}{generator.datasource.password}" } }
        """)
        // The driver follows the Oracle URL, slashes in table names become dots, blanks after
        // commas are kept, and "no" reads as false.
        assertEquals("jdbc:oracle:thin:@db:1521:x ORACLE [a.b,  c] false secret", out)
        // A wrong password makes the build fail with the server's access error.
        assertTrue(run("print", "", "configure(generator.datasource) { password = 'wrong' }", false).contains("Access denied"))
    }
}
