/*
 * Groovy closures held in static fields turn a ModelClass table description into generated files.
 * fieldScript builds a list of field maps for a JSON dictionary, merges it with any existing file
 * and either writes the file or returns the list. domainScript writes a plain Java bean with
 * validation annotations, and domainJPAScript writes the same kind of bean as a JPA entity. Both
 * Java writers print, in order, the fields, a no-arg constructor, a primary-key constructor, and
 * getters and setters in model field order. The closures share no state and can be called in any
 * order.
 */
package cn.dortarex.gradle.dbscript.support

import groovy.json.JsonSlurper
import groovy.json.JsonOutput

class DbScripts {
    /**
     * 生成字典 json 文件
     */
    static fieldScript = { ModelClass model, File outputFile ->
        if (outputFile) {
            // The argument is a directory, and the JSON file inside it is named after the table;
            // with a null argument nothing is read or written and the list itself is returned.
            outputFile = new File(outputFile, "${model.tableName}.json")
        }
        def json
        if (outputFile && outputFile.exists()) {
            // lines containing "//" are skipped before parsing
            json = new JsonSlurper().parseText(outputFile.filterLine { !it.contains('//') }.toString())
        } else {
            // With no file, or no file yet, merging starts from an empty list, so no field gets an
            // id on this pass.
            json = []
        }
        model.fields.each {
            // Tabs and line breaks are removed from the comment and double quotes become single
            // quotes; a null comment stays null. The type gets its length appended, so type String
            // with length 32 becomes "String(32)".
            def field = [desc: it.comment ? it.comment.replaceAll('[\t\n\r]', '').replaceAll('"', '\'') : it.comment, name: it.name, nullable: it.nullable,
                         type: (it.length ? "${it.type}(${it.length})" : it.type), value: it.defaultVal]
            def existField = json.find {
                field.desc == it.desc && field.name == it.name && field.nullable == it.nullable && field.type == it.type && field.value == it.value
            }
            if (json.find { field.name == it.name && field.type == it.type } != null) field.id = "${model.name}_$field.name"
            if (existField == null) json.add(field)
        }
        if (outputFile) {
            // The whole file is overwritten with the merged list, pretty-printed and passed
            // through UnescapeUnicodeUtil.unescapeUnicode before writing.
            outputFile.withPrintWriter('UTF-8') { out ->
                out.println(UnescapeUnicodeUtil.unescapeUnicode(JsonOutput.prettyPrint(JsonOutput.toJson(json))))
            }
            // Callers get a File when a directory was given and the merged list otherwise.
            return outputFile
        } else {
            return json
        }
    }
    /**
     * 生成领域对象 Java 文件
     */
    static domainScript = { basePackageName, ModelClass model, File outputFile ->
        outputFile = new File(outputFile, "${basePackageName.replace('.', '/')}/domain/${model.name}.java")
        outputFile.parentFile.mkdirs()
        outputFile.withPrintWriter('UTF-8') { out ->
            out.println("package ${basePackageName}.domain;")
            out.println("")
            out.println("/**")
            // The model comment is optional; without it the class Javadoc holds only the author
            // tag.
            if (model.comment) {
                out.println(" * $model.comment")
                out.println(" *")
            }
            out.println(" * @author Sample Author")
            out.println(" */")
            out.println("public class $model.name implements java.io.Serializable {")
            out.println("")
            out.println("\tprivate static final long serialVersionUID = 1L;")
            out.println("")
            model.fields.each { field ->
                if (field.comment) {
                    out.println("\t/**")
                    // A non-empty default value is appended to the Javadoc text.
                    out.println("\t * $field.comment ${field.defaultVal ? "默认值：$field.defaultVal" : ''}")
                    out.println("\t */")
                } else {
                    out.println("")
                }
                // The primary key never gets Length, NotBlank or NotNull annotations.
                if (!field.isPrimary) {
                    if (field.length != null) {
                        out.println("\t@org.hibernate.validator.constraints.Length(max = $field.length)")
                    }
                    if (!field.nullable) {
                        // A non-nullable String gets NotBlank and any other non-nullable type gets
                        // NotNull.
                        if (field.type == "String") {
                            out.println("\t@org.hibernate.validator.constraints.NotBlank")
                        } else {
                            out.println("\t@javax.validation.constraints.NotNull")
                        }
                    }
                }
                // Defaults are treated as SQL-style quoted text. For a String, 'abc' becomes
                // "abc"; for a Long, '5' becomes 5L. Double and Float work the same way with D and
                // F.
                if (field.defaultVal) {
                    if (field.type == "Boolean") {
                        // Only the exact text '0' yields false; any other default yields true.
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal == "'0'" ? 'false' : 'true'};")
                    } else if (field.type == "String") {
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal.replace('\'', '"')};")
                    } else if (field.type == "Long") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal.replace('\'', '') + 'L')};")
                    } else if (field.type == "Double") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal.replace('\'', '') + 'D')};")
                    } else if (field.type == "Float") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal.replace('\'', '') + 'F')};")
                    } else {
                        // For other types the quotes are stripped and the rest is written as is,
                        // so it has to be a valid Java expression.
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal.replace('\'', '')};")
                    }
                } else {
                    out.println("\tprivate $field.type $field.name;")
                }
            }

            out.println("")
            out.println("\t//--------------------------------------------")
            out.println("")
            out.println("\tpublic ${model.name}() {")
            out.println("\t}")
            out.println("")
            // This needs model.primaryKey to be set; its type and name form the single-argument
            // constructor.
            out.println("\tpublic ${model.name}(${model.primaryKey.type} ${model.primaryKey.name}) {")
            out.println("\t\tthis.${model.primaryKey.name} = ${model.primaryKey.name};")
            out.println("\t}")
            out.println("")
            out.println("\t//--------------------------------------------")
            // capitalize only upper-cases the first letter, so field userName gets getUserName and
            // setUserName.
            model.fields.each { field ->
                out.println("")
                if (field.comment) {
                    out.println("\t/**")
                    out.println("\t * @return $field.comment ${field.defaultVal ? "默认值：$field.defaultVal" : ''}")
                    out.println("\t */")
                }
                out.println("\tpublic $field.type get${field.name.capitalize()}() {")
                out.println("\t\treturn ${field.name};")
                out.println("\t}")
                out.println("")
                if (field.comment) {
                    out.println("\t/**")
                    out.println("\t * @param $field.name $field.comment ${field.defaultVal ? "默认值：$field.defaultVal" : ''}")
                    out.println("\t */")
                }
                out.println("\tpublic void set${field.name.capitalize()}($field.type $field.name) {")
                out.println("\t\tthis.${field.name} = ${field.name};")
                out.println("\t}")
            }
            out.println("}")
        }
        return outputFile
    }

    /**
     * 生成领域对象 Java 文件
     */
    static domainJPAScript = { basePackageName, ModelClass model, File outputFile ->
        outputFile = new File(outputFile, "${basePackageName.replace('.', '/')}/domain/${model.name}.java")
        outputFile.parentFile.mkdirs()
        outputFile.withPrintWriter('UTF-8') { out ->
            out.println("package ${basePackageName}.domain;")
            out.println("")
            out.println("/**")
            if (model.comment) {
                out.println(" * $model.comment")
                out.println(" *")
            }
            out.println(" * @author Sample Author")
            out.println(" */")
            out.println("@javax.persistence.Entity")
            out.println("public class $model.name implements java.io.Serializable {")
            out.println("")
            out.println("\tprivate static final long serialVersionUID = 1L;")
            out.println("")
            model.fields.each { field ->
                if (field.comment) {
                    out.println("\t/**")
                    // Unlike domainScript, the Javadoc here leaves out the default value.
                    out.println("\t * $field.comment")
                    out.println("\t */")
                } else {
                    out.println("")
                }
                if (field.isPrimary) {
                    out.println("\t@javax.persistence.Id")
                    out.println("\t@javax.persistence.GeneratedValue")
                }
                // Audit timestamps are chosen by exact field name: ctime gets CreatedDate and
                // utime gets LastModifiedDate.
                if (field.name == "ctime") {
                    out.println("\t@org.springframework.data.annotation.CreatedDate")
                }
                if (field.name == "utime") {
                    out.println("\t@org.springframework.data.annotation.LastModifiedDate")
                }
                // A foreign field becomes a lazy ManyToOne. Its nullability comes from nullable,
                // and it gets no Column or Length annotation.
                if (field.isForeign) {
                    out.println("\t@javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.LAZY)")
                    if (!field.nullable) {
                        out.println("\t@javax.persistence.JoinColumn(nullable = false)")
                        out.println("\t@javax.validation.constraints.NotNull")
                    } else {
                        out.println("\t@javax.persistence.JoinColumn")
                    }
                } else {
                    if (!field.isPrimary) {
                        if (field.length != null) {
                            // With a length of 255 the Column annotation leaves the length out,
                            // since 255 is the JPA default column length; Length is still added.
                            if (field.length != 255) {
                                // When a length is known, a non-nullable field shows that only
                                // through nullable = false, without NotBlank or NotNull.
                                if (!field.nullable) {
                                    out.println("\t@javax.persistence.Column(length = $field.length, nullable = false)")
                                } else {
                                    out.println("\t@javax.persistence.Column(length = $field.length)")
                                }
                            } else if (!field.nullable) {
                                out.println("\t@javax.persistence.Column(nullable = false)")
                            }
                            out.println("\t@org.hibernate.validator.constraints.Length(max = $field.length)")
                        } else {
                            // Without a length, a non-nullable field gets both Column(nullable =
                            // false) and NotBlank or NotNull, as in domainScript.
                            if (!field.nullable) {
                                out.println("\t@javax.persistence.Column(nullable = false)")
                                if (field.type == "String") {
                                    out.println("\t@org.hibernate.validator.constraints.NotBlank")
                                } else {
                                    out.println("\t@javax.validation.constraints.NotNull")
                                }
                            }
                        }
                    }
                }

                // Unlike domainScript, defaults are written verbatim with only a suffix added, so
                // defaultVal has to be a Java literal already. A Long default of 5 becomes 5L. The
                // Boolean check still compares against the text '0'.
                if (field.defaultVal) {
                    if (field.type == "Boolean") {
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal == "'0'" ? 'false' : 'true'};")
                    } else if (field.type == "String") {
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal};")
                    } else if (field.type == "Long") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal + 'L')};")
                    } else if (field.type == "Double") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal + 'D')};")
                    } else if (field.type == "Float") {
                        out.println("\tprivate $field.type $field.name = ${(field.defaultVal + 'F')};")
                    } else {
                        out.println("\tprivate $field.type $field.name = ${field.defaultVal};")
                    }
                } else {
                    out.println("\tprivate $field.type $field.name;")
                }
            }

            out.println("")
            out.println("\t//--------------------------------------------")
            out.println("")
            out.println("\tpublic ${model.name}() {")
            out.println("\t}")
            out.println("")
            out.println("\tpublic ${model.name}(${model.primaryKey.type} ${model.primaryKey.name}) {")
            out.println("\t\tthis.${model.primaryKey.name} = ${model.primaryKey.name};")
            out.println("\t}")
            out.println("")
            out.println("\t//--------------------------------------------")
            // The getter and setter Javadoc omits the default value, matching the field comments
            // above.
            model.fields.each { field ->
                out.println("")
                if (field.comment) {
                    out.println("\t/**")
                    out.println("\t * @return $field.comment")
                    out.println("\t */")
                }
                out.println("\tpublic $field.type get${field.name.capitalize()}() {")
                out.println("\t\treturn ${field.name};")
                out.println("\t}")
                out.println("")
                if (field.comment) {
                    out.println("\t/**")
                    out.println("\t * @param $field.name $field.comment")
                    out.println("\t */")
                }
                out.println("\tpublic void set${field.name.capitalize()}($field.type $field.name) {")
                out.println("\t\tthis.${field.name} = ${field.name};")
                out.println("\t}")
            }
            out.println("}")
        }
        return outputFile
    }
}
