/*
 * Parses YAML text into typed objects by passing it through a Gson JSON tree, so YAML keys map
 * onto fields just as JSON keys would.
 */
package com.pelmelio.utils

import org.yaml.snakeyaml.Yaml

class YamlUtils private constructor() {
    val yaml = Parser()

    class Parser {
        /** Reads the YAML into maps and lists, then maps them onto T by their names, as Gson does for JSON. */
        inline fun <reified T> parse(text: String): T = GsonUtils.instance.gson.run {
            fromJson(toJsonTree(Yaml().load<Any>(text)), T::class.java)
        }
    }

    companion object {
        val instance = YamlUtils()
    }
}
