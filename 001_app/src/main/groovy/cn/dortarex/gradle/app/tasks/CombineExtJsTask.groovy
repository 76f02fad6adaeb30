/*
 * Gradle task that joins the Ext JS source files into one output file, placing each file after the
 * files it depends on. The first pass scans each file for extend, mixins and requires values and
 * records, for every name found in an Ext.define call, the file and its dependency names.
 * getOrderedJs then walks those dependencies depth first and, before it follows them, removes every
 * name of each visited file from the shared map. The write pass strips spaces from extend and
 * requires lines, empties requires, and reads and writes every line using the configured encoding.
 */
package cn.dortarex.gradle.app.tasks

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskAction

/**
 * 合并 ExtJs js文件 并根据 extend 特性排序
 */
class CombineExtJsTask extends SourceTask {

    /**
     * Accepts any value project.file can resolve, so a relative path is taken from the project
     * directory.
     */
    @OutputFile
    def dest
    @Input
    String encoding = 'UTF-8'

    File getDest() {
        project.file(dest)
    }

    @TaskAction
    def run() {
        // Key is a defined class name; value holds 'file' and 'dependencies'. Several names
        // defined in one file share the same inner map.
        def jsMap = new HashMap<String, HashMap<String, Object>>()
        def jsNames = new ArrayList<String>()
        //获取所有js定义和依赖
        source.each {
            if (it.isFile()) {
                def map = new HashMap<String, Object>()
                map.put('file', it)
                def dependencies = new ArrayList<String>()
                def lines = it.readLines(encoding)
                def size = lines.size()
                for (def i = 0; i < size; i++) {
                    def l = lines.get(i)

                    if (l.contains('extend:')) {
                        // Appends the following lines until a comma appears, so a value split
                        // across lines is matched whole; advancing i keeps those lines from being
                        // scanned again.
                        while (i + 1 < size && !l.contains(',')) {
                            l += lines.get(++i)
                        }
                        // Dropping spaces keeps the regex simple, e.g. "extend: 'App.Base',"
                        // becomes "extend:'App.Base',".
                        l = l.replaceAll(' ', '')

                        l.eachMatch("extend:['|\"](.*)['|\"],") {
                            all, dependency ->
                                dependencies.add(dependency)
                        }
                    }

                    if (l.contains('mixins:')) {
                        // Keeps joining while an opened bracket has no "]," yet, or while there is
                        // no bracket and no comma yet.
                        while (i + 1 < size && ((!l.contains('],') && l.contains('[')) || (!l.contains(',') && !l.contains('[')))) {
                            l += lines.get(++i)
                        }
                        l = l.replaceAll(' ', '')

                        l.eachMatch("mixins:\\[?(.*)\\]?,") {
                            all, dependencyText ->
                                dependencyText.splitEachLine(',') {
                                    it.each {
                                        it.replaceAll("['|\"](.*)['|\"]") {
                                            quoted, dependency ->
                                                dependencies.add(dependency)
                                        }
                                    }
                                }
                        }
                    }

                    if (l.contains('requires:')) {

                        while (i + 1 < size && ((!l.contains('],') && l.contains('[')) || (!l.contains(',') && !l.contains('[')))) {
                            l += lines.get(++i)
                        }

                        l = l.replaceAll(' ', '')

                        l.eachMatch("requires:\\[?(.*)\\]?,") {
                            all, dependencyText ->
                                dependencyText.splitEachLine(',') {
                                    it.each {
                                        it.replaceAll("['|\"](.*)['|\"]") {
                                            quoted, dependency ->
                                                dependencies.add(dependency)
                                        }
                                    }
                                }
                        }
                    }
                }
                map.put('dependencies', dependencies)

                // A file with several Ext.define calls registers each name, all pointing to the
                // same file and dependency list.
                it.getText(encoding).replaceAll(' ', '').eachMatch("Ext\\.define\\('(.*)',") {
                    all, name ->

                        name = name.trim()
                        jsNames.add(name)
                        jsMap.put(name, map)
                }

            }
        }

        def jsList = new ArrayList<File>()

        //生成已根据 extend 排序的 js文件列表
        jsNames.each {
            jsList.addAll(getOrderedJs(it, jsMap))
        }

        def printWriter = getDest().newPrintWriter(encoding)
        //写出合并文件，清空 requires
        jsList.each {
            def lines = it.readLines(encoding)
            int size = lines.size()
            for (int i = 0; i < size; i++) {
                def l = lines.get(i)
                if (l.contains('extend:')) {
                    while (i + 1 < size && !l.contains(',')) {
                        l += lines.get(++i)
                    }
                    l = l.replaceAll(' ', '')
                    l = l.replaceAll("extend:['|\"](.*)['|\"],") {
                        all, text ->
                            "    extend: ${text},"
                    }
                } else if (l.contains('requires:')) {
                    // Uses the same joining rule as the mixins scan, so the whole requires list is
                    // collapsed into one line before it is replaced.
                    while (i + 1 < size && ((!l.contains('],') && l.contains('[')) || (!l.contains(',') && !l.contains('[')))) {
                        l += lines.get(++i)
                    }
                    l = l.replaceAll(' ', '')
                    // Requires is emptied because the concatenated order already supplies those
                    // classes.
                    l = l.replaceAll("requires:\\[?(.*)\\]?,", '    requires: [],')
                }
                printWriter.println(l)
            }
        }

        printWriter.flush()
        printWriter.close()
    }

    /**
     * 获取按依赖排序的js文件列表
     * @param name 依赖
     * @param jsMap
     */
    def getOrderedJs(name, jsMap) {
        def jsList = new ArrayList<File>()
        def js = jsMap.get(name)
        // Names not defined in the sources, such as framework classes, yield an empty list and are
        // skipped.
        if (js == null) {
            return jsList
        }
        def file = js.get('file')
        def dependencies = js.get('dependencies')
        // Removing every name the file defines before its dependencies are walked means any later
        // lookup of them, also one through a dependency cycle, returns an empty list, so the file is
        // emitted once.
        jsMap.values().removeAll { it.is(js) }
        if (!dependencies.isEmpty()) {
            dependencies.each {
                jsList.addAll(getOrderedJs(it, jsMap))
            }
        }
        // The file is added after its dependencies, so a base class comes before its subclasses.
        jsList.add(file)
        return jsList
    }
}
