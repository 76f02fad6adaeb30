/*
 * Tags the project version with the active profile name, optionally rewrites the YAML source so
 * its first document sets spring.profiles.active, then hands the profile name to a user closure.
 */
package cn.dortarex.gradle.app.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class ProfileTask extends DefaultTask {

  @Input
  String encoding = 'UTF-8'

  @Input
  boolean yml = true

  @Input
  String source = 'src/main/resources/application.yml'

  @Input
  String active = 'alpha'

  // Internal: Gradle would call a Closure input to read its value, before the task runs.
  @Internal
  Closure closure = {}

  @TaskAction
  def run() {
    // For example, version 1.0 with active 'alpha' becomes 1.0.ALPHA.
    project.version = project.version + '.' + active.toUpperCase()
    if (yml) {
      def dumperOptions = new DumperOptions()
      dumperOptions.setPrettyFlow(true)
      dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
      def yaml = new Yaml(dumperOptions)
      def ymlFile = new File(source)
      def list = ymlFile.withDataInputStream { yaml.loadAll(it).asList() }
      // the first YAML document holds the default properties
      Map defaut = list.first()
      defaut.put("spring.profiles.active", active)
      // Writes every loaded document back over the source file, so later profile documents keep
      // their content.
      ymlFile.withWriter(encoding) { yaml.dumpAll(list.iterator(), it) }
    }
    closure.call(active)
  }
}
