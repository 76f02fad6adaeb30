/*
 * Holds the settings for database script generation. Connection fields, table prefix and naming
 * closures are static, so every instance shares them, while scripts, table names and output belong
 * to each instance. className removes the table prefix and then hands the result to javaName.
 */
package cn.dortarex.gradle.dbscript

import groovy.lang.Closure
import org.gradle.api.tasks.Input

class DbScriptExtension {

    @Input
    static String driverClass = 'com.mysql.jdbc.Driver'
    @Input
    static String url
    @Input
    static String username = 'root'
    @Input
    static String password = 'root'

    @Input
    static String tablePrefix = ''

    @Input
    static Closure javaName = { str, capitalize ->
        def s = str.split(/[^\p{Alnum}]/).collect { it.toLowerCase().capitalize() }.join('')
        capitalize ? s : s[0].toLowerCase() + s[1..-1]
    }

    @Input
    static Closure className = { str, capitalize ->
        str = str.startsWith(tablePrefix) ? str.substring(tablePrefix.length()) : str
        javaName.call(str, capitalize)
    }

    @Input
    List<Closure> scripts = []
    @Input
    List<String> tableNames = []

    @Input
    String output

    static String getDbName() {
        if (url.contains('?')) {
            return url.replaceAll('^.+/(.+)\\?.*$', '$1')
        }

        return url.replaceAll('^.+/(.+).*$', '$1')
    }

    def output(Object output) {
        this.output = output
    }

    def static url(url) {
        DbScriptExtension.url = url
    }

    def tableNames(String... tableNames) {
        this.tableNames.addAll(tableNames)
    }

    def scripts(Closure... scripts) {
        this.scripts.addAll(scripts)
    }

}
