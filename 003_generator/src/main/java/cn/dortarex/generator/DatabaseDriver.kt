package cn.dortarex.generator

/**
 * The databases that the puml files and their DDL are written for; OTHER stands for any other.
 */
enum class DatabaseDriver(val id: String, val productName: String) {
    MYSQL("mysql", "MySQL"),
    ORACLE("oracle", "Oracle"),
    OTHER("other", "Other");

    companion object {
        fun fromProductName(name: String): DatabaseDriver =
                values().firstOrNull { it.id.equals(name, true) || it.productName.equals(name, true) } ?: OTHER
    }
}
