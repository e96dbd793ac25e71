package com.altatix.automator.api

import tools.jackson.databind.JsonNode

/** Reads a value at a simple JSON path: `$`, then `.name`, `['name']` and `[index]` steps. */
object JsonPath {
    private val STEP = Regex("""\.([^.\[\]]+)|\['((?:[^'\\]|\\.)*)'\]|\[(\d+)\]""")

    /** The value at [path], or null when it is absent; a path it cannot read throws [IllegalArgumentException]. */
    fun read(node: JsonNode, path: String): JsonNode? {
        val text = path.trim()
        require(text.startsWith("$")) { "$path is not a JSON path: it starts with \$" }
        var current: JsonNode? = node
        var at = 1
        while (at < text.length) {
            val step = STEP.matchAt(text, at)
                ?: throw IllegalArgumentException("$path is not a JSON path: ${text.substring(at)} cannot be read")
            current = when {
                step.groups[1] != null -> current?.get(step.groupValues[1])
                step.groups[2] != null -> current?.get(step.groupValues[2].replace(Regex("""\\(.)"""), "$1"))
                else -> current?.get(step.groupValues[3].toInt())
            }
            at = step.range.last + 1
        }
        return current?.takeUnless { it.isMissingNode }
    }
}
