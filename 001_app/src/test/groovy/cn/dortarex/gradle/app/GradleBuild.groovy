/*
 * Test helper: runs a build script with Debian's gradle in a folder of its own, the plug-in classes
 * on its build script class path, and returns what the build printed.
 */
package cn.dortarex.gradle.app

import org.junit.rules.TemporaryFolder

class GradleBuild {

  static final String DB_URL = 'jdbc:mysql://localhost:3306/?useSSL=false'

  /** The jars or folders that hold the classes, quoted for a build script. */
  static String classpath(Class... classes) {
    classes.collect { "'${new File(it.protectionDomain.codeSource.location.toURI()).path}'" }.join(', ')
  }

  static String run(TemporaryFolder folder, String script, String task, boolean succeeds = true) {
    new File(folder.root, 'build.gradle').text = script
    def process = ['gradle', '--offline', '-q', '--stacktrace', task].execute(null, folder.root)
    def out = new StringBuilder()
    process.waitForProcessOutput(out, out)
    assert (process.exitValue() == 0) == succeeds: out
    out.toString()
  }
}
