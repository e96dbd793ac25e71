package com.altatix.apiclient

import com.altatix.automator.api.ApiChecks
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import tools.jackson.databind.JsonNode

/**
 * Checks a JSON value against the subset of JSON Schema that API documents use.
 *
 *   - fields the schema forbids through additionalProperties are a failure
 *   - missing required fields are a failure
 *   - wrong types are a failure
 *
 * Anything it cannot check (a pattern that does not compile as a regex, a format it does not
 * cover) is treated as passing rather than reported as a failure.
 *
 * It never reports which branch of an anyOf matched or which oneOf it took, only whether the value
 * matches and the ways it does not.
 */
class SchemaValidator(private val components: JsonNode?) {

    /** Every way [value] fails [schema]. Empty means it passes. */
    fun problems(schema: JsonNode, value: JsonNode): List<String> {
        val out = mutableListOf<String>()
        check(schema, value, "$", 0, out)
        return out
    }

    private fun check(raw: JsonNode, value: JsonNode, at: String, depth: Int, out: MutableList<String>) {
        /* Nesting has a fixed limit, so a schema that refers to itself cannot recurse forever. */
        if (depth > MAX_DEPTH) return

        val schema = resolve(raw, at, out) ?: return
        // A schema marked x-unresolved, or one that is not an object, constrains nothing.
        if (schema.has("x-unresolved") || !schema.isObject) return

        // Null is settled before enum and type, so those rules never see a null value.
        if (value.isNull) {
            if (!nullable(schema)) out += "$at: is null, which it may not be"
            return
        }

        // An empty enum is ignored rather than rejecting every value.
        schema["enum"]?.let { allowed ->
            if (allowed.isArray && allowed.size() > 0 && allowed.none { ApiChecks.same(it, value) }) {
                out += "$at: ${shown(value)} is not one of " +
                    allowed.joinToString(", ") { shown(it) }
            }
        }

        /* allOf is every part at once, so it adds findings rather than excusing one. */
        schema["allOf"]?.forEach { part -> check(part, value, at, depth + 1, out) }

        /* anyOf and oneOf add only the verdict, never which branch they took. */
        schema["anyOf"]?.takeIf { it.isArray }?.let { variants ->
            if (variants.none { quiet(it, value, at, depth) }) {
                out += "$at: matches none of its ${variants.size()} variants"
            }
        }
        schema["oneOf"]?.takeIf { it.isArray }?.let { variants ->
            val matching = variants.count { quiet(it, value, at, depth) }
            when (matching) {
                // Zero matches and two or more matches both fail. Every branch is checked without
                // stopping at the first match, so the count is exact.
                0 -> out += "$at: matches none of its ${variants.size()} variants"
                1 -> Unit
                else -> out += "$at: matches $matching of its variants; exactly one may"
            }
        }

        val types = types(schema)
        if (types.isNotEmpty() && types.none { fits(it, value) }) {
            out += "$at: expected ${types.joinToString(" or ")}, got ${kind(value)} ${shown(value)}"
            // A wrong type stops here, so the rules for the expected kind do not pile further
            // findings onto the same value.
            return
        }

        when {
            value.isObject -> objectRules(schema, value, at, depth, out)
            value.isArray -> arrayRules(schema, value, at, depth, out)
            value.isString -> stringRules(schema, value.asString(), at, out)
            value.isNumber -> numberRules(schema, value, at, out)
        }
    }

    private fun objectRules(schema: JsonNode, value: JsonNode, at: String, depth: Int, out: MutableList<String>) {
        val properties = schema["properties"]

        // Only presence counts here. A required field that is present but null is left to its own
        // property schema.
        schema["required"]?.forEach { name ->
            if (!value.has(name.asString())) out += "$at: lacks ${name.asString()}, which is required"
        }

        // A key with no listed property and no additionalProperties schema or false passes
        // unchecked.
        for ((name, field) in value.properties()) {
            val property = properties?.get(name)
            val extra = schema["additionalProperties"]
            when {
                property != null -> check(property, field, child(at, name), depth + 1, out)

                /* A schema that forbids anything beyond its listed properties reports each extra key. */
                extra != null && extra.isBoolean && !extra.asBoolean() ->
                    out += "$at: has $name, which the schema does not list"

                /* additionalProperties given as a schema constrains the keys that are not listed. */
                extra != null && extra.isObject -> check(extra, field, child(at, name), depth + 1, out)
            }
        }
    }

    private fun arrayRules(schema: JsonNode, value: JsonNode, at: String, depth: Int, out: MutableList<String>) {
        schema["minItems"]?.let { min -> if (value.size() < min.asInt()) out += "$at: has ${value.size()} items, fewer than ${min.asInt()}" }
        schema["maxItems"]?.let { max -> if (value.size() > max.asInt()) out += "$at: has ${value.size()} items, more than ${max.asInt()}" }
        val items = schema["items"] ?: return
        value.forEachIndexed { index, item -> check(items, item, "$at[$index]", depth + 1, out) }
    }

    private fun stringRules(schema: JsonNode, text: String, at: String, out: MutableList<String>) {
        schema["minLength"]?.let { min -> if (text.length < min.asInt()) out += "$at: is ${text.length} characters, shorter than ${min.asInt()}" }
        schema["maxLength"]?.let { max -> if (text.length > max.asInt()) out += "$at: is ${text.length} characters, longer than ${max.asInt()}" }

        // containsMatchIn is unanchored, so a pattern without ^ and $ may match anywhere in the
        // text. A pattern that does not compile is skipped.
        schema["pattern"]?.asString()?.let { pattern ->
            val regex = runCatching { Regex(pattern) }.getOrNull()
            if (regex != null && !regex.containsMatchIn(text)) out += "$at: \"${shortText(text)}\" does not match $pattern"
        }

        // UUID.fromString also accepts forms with shortened groups, so only the full 36-character
        // form passes.
        schema["format"]?.asString()?.let { format ->
            val holds = when (format) {
                "date-time" -> runCatching { OffsetDateTime.parse(text) }.isSuccess
                "date" -> runCatching { LocalDate.parse(text) }.isSuccess
                "uuid" -> runCatching { UUID.fromString(text) }.isSuccess && text.length == 36
                "email" -> EMAIL.matches(text)
                /* A format it does not know is treated as passing, not as a failure. */
                else -> true
            }
            if (!holds) out += "$at: \"${shortText(text)}\" is not a $format"
        }
    }

    private fun numberRules(schema: JsonNode, value: JsonNode, at: String, out: MutableList<String>) {
        val number: BigDecimal = value.decimalValue()
        schema["minimum"]?.decimalValue()?.let { min ->
            val exclusive = schema["exclusiveMinimum"]?.asBoolean() ?: false
            // The boolean form of exclusiveMinimum rejects a value equal to the bound. compareTo
            // makes 1.0 and 1 count as equal, where equals would compare scale too.
            if (number < min || (exclusive && number.compareTo(min) == 0)) {
                out += "$at: $number is below ${if (exclusive) "or at " else ""}the minimum $min"
            }
        }
        schema["maximum"]?.decimalValue()?.let { max ->
            val exclusive = schema["exclusiveMaximum"]?.asBoolean() ?: false
            if (number > max || (exclusive && number.compareTo(max) == 0)) {
                out += "$at: $number is above ${if (exclusive) "or at " else ""}the maximum $max"
            }
        }
    }

    /** True when [value] fits [schema] with no findings, used only for the anyOf and oneOf verdicts
     *  and never shown as its own reasons. */
    private fun quiet(schema: JsonNode, value: JsonNode, at: String, depth: Int): Boolean =
        mutableListOf<String>().also { check(schema, value, at, depth + 1, it) }.isEmpty()

    /* ----- Schema plumbing ----- */

    /** Follow a $ref until there is a real schema, or null when the reference cannot be followed;
     *  a reference the document lacks is reported as a finding, a reference cycle is not. */
    private fun resolve(schema: JsonNode, at: String, out: MutableList<String>): JsonNode? {
        var current = schema
        val seen = mutableSetOf<String>()
        while (current.has("\$ref")) {
            val ref = current["\$ref"].asString()
            // A reference seen earlier on this chain is a cycle. It ends the check with no
            // finding, so a self-referencing ref passes silently.
            if (!seen.add(ref)) return null // a reference cycle
            current = target(ref) ?: run {
                out += "$at: the schema names $ref, which the document does not have"
                return null
            }
        }
        return current
    }

    private fun target(ref: String): JsonNode? {
        // Only component references are followed. Any other form is reported as a reference the
        // document lacks.
        if (!ref.startsWith("#/components/")) return null
        // Pointer segments are unescaped with "~1" before "~0". That turns "a~01" into "a~1"; the
        // reverse order would wrongly give "a/".
        return ref.removePrefix("#/components/").split('/')
            .fold(components) { node, part -> node?.get(part.replace("~1", "/").replace("~0", "~")) }
            ?.takeUnless { it.isMissingNode || it.isNull }
    }

    /**
     * "null" is dropped from a type array because null values were already handled before type
     * checking.
     */
    private fun types(schema: JsonNode): List<String> =
        when (val type = schema["type"]) {
            null -> emptyList()
            else -> if (type.isArray) type.map { it.asString() }.filter { it != "null" } else listOf(type.asString())
        }

    /** Null is allowed when the schema says nullable, lists null in a type array or in its enum, or
     *  carries neither a type nor any structure (allOf, oneOf, anyOf, properties). */
    private fun nullable(schema: JsonNode): Boolean {
        if (schema["nullable"]?.asBoolean() == true) return true
        if (schema["type"]?.let { it.isArray && it.any { t -> t.asString() == "null" } } == true) return true
        if (schema["enum"]?.any { it.isNull } == true) return true
        /* A typed or structured schema does not admit null otherwise. */
        if (schema["x-unresolved"] == null &&
            (schema["type"] != null || schema["allOf"] != null || schema["oneOf"] != null ||
                schema["anyOf"] != null || schema["properties"] != null)
        ) return false
        // A schema with no type and no structure admits null, as it admits anything.
        return true
    }

    /**
     * An integer also accepts a number with no fractional part: 2.0 strips to scale 0 and fits,
     * 1E+2 has scale -2 and fits, 2.50 strips to 2.5 and does not.
     */
    private fun fits(type: String, value: JsonNode): Boolean = when (type) {
        "object" -> value.isObject
        "array" -> value.isArray
        "string" -> value.isString
        "integer" -> value.isIntegralNumber || (value.isNumber && value.decimalValue().stripTrailingZeros().scale() <= 0)
        "number" -> value.isNumber
        "boolean" -> value.isBoolean
        else -> true
    }

    private fun kind(value: JsonNode): String = when {
        value.isString -> "string"
        value.isNumber -> "number"
        value.isBoolean -> "boolean"
        value.isArray -> "array"
        value.isObject -> "object"
        else -> "value"
    }

    /**
     * Names that are not plain identifiers are bracket-quoted: "x" gives $.x, "a-b" gives
     * $['a-b'].
     */
    private fun child(at: String, name: String): String =
        if (name.matches(NAME)) "$at.$name" else "$at['${name.replace("'", "\\'")}']"

    private fun shown(value: JsonNode): String = shortText(value.toString())
    /**
     * Text over 60 characters keeps its first 60 and gets an ellipsis.
     */
    private fun shortText(text: String): String = if (text.length <= SHOWN) text else text.take(SHOWN) + "…"

    companion object {
        /**
         * Parts nested deeper than this are not checked and add no finding.
         */
        private const val MAX_DEPTH = 64
        private const val SHOWN = 60
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
