/*
 * Applying the plugin registers a 'profile' task of type ProfileTask in the 'app' group.
 */
package cn.dortarex.gradle.app

import cn.dortarex.gradle.app.tasks.ProfileTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {

  @Override
  void apply(Project project) {

    project.task('profile', type: ProfileTask, group: 'app', description: 'spring profile ') {}
  }
}
