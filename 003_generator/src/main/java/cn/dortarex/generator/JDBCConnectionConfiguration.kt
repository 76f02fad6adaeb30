/*
 * Holds the JDBC connection settings; databaseDriver is derived from the URL prefix, so a MariaDB
 * URL counts as MySQL and any unknown prefix as OTHER.
 */
package cn.dortarex.generator

class JDBCConnectionConfiguration {
    var url: String = ""
    var catalog: String? = null
    var schema: String? = null
    var username: String? = null
    var password: String? = null
    var driverClass: String? = null

    val databaseDriver: DatabaseDriver
        get() = when {
            url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb") -> DatabaseDriver.MYSQL
            url.startsWith("jdbc:oracle") -> DatabaseDriver.ORACLE
            else -> DatabaseDriver.OTHER
        }
}
