/*
 * Writes a Spring active profile into a Gradle project. The profile goes into the first document
 * of a YAML file, and is then passed to a closure. Finally it is appended to the project version,
 * which is also returned.
 */
package cn.dortarex.gradle.app.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class ActiveProfileTask extends DefaultTask {

  @Input
  String encoding = 'UTF-8'

  @Input
  boolean yml = true

  @Input
  String source = 'src/main/resources/application.yml'

  @Input
  String profile = 'alpha'

  // Internal: Gradle would call a Closure input to read its value, before the task runs.
  @Internal
  Closure closure

  @TaskAction
  def run() {
    activeProfile(project)
  }

  def static activeProfile(project) {
    // All settings are read from the project's activeProfile object, not from this task's own
    // properties.
    def profile = project.activeProfile.profile
    def closure = project.activeProfile.closure

    if (project.activeProfile.yml) {
      try {
        def source = project.activeProfile.source
        def encoding = project.activeProfile.encoding

        def dumperOptions = new DumperOptions()
        dumperOptions.setPrettyFlow(true)
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
        def yaml = new Yaml(dumperOptions)
        def ymlFile = new File(source)
        def list = ymlFile.withDataInputStream { yaml.loadAll(it).asList() }
        // Only the first YAML document gets the key. It is stored as one flat dotted key, and
        // later documents are written back unchanged.
        Map defaut = list.first()
        defaut.put('spring.profiles.active', profile)
        ymlFile.withWriter(encoding) { yaml.dumpAll(list.iterator(), it) }
      } catch (Exception e) {
        // a yml file that can't be read or written is left as it is
      }
    }

    closure.call(profile)
    // For example, version 1.0 with profile alpha becomes 1.0.ALPHA. The closure runs even when
    // the YAML step failed or was skipped.
    def newVersion = project.version + "." + profile.toUpperCase()
    project.version = newVersion
    return newVersion
  }
}
