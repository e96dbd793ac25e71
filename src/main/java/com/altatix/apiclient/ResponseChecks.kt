/*
 * Evaluates a response against a list of checks and returns a pass or fail result with a
 * plain-language message for each enabled check. `results` drops disabled checks and sends each
 * remaining one through `failure`. `failure` dispatches on the check's kind to the status, time,
 * header, JSON and schema handlers, each of which returns null when the check holds. An
 * IllegalArgumentException from a check that is filled in wrongly becomes a failing message, and a
 * null problem is replaced by the success text from `passed`.
 */
package com.altatix.apiclient

import com.altatix.automator.api.ApiChecks
import com.altatix.automator.api.JsonPath
import com.altatix.client.Json
import com.altatix.client.apiclient.CheckResult
import com.altatix.client.apiclient.RequestCheck
import tools.jackson.databind.JsonNode

/**
 * Runs the checks against the response that came back.
 */
internal object ResponseChecks {
    /**
     * Disabled checks are left out entirely, so the result list can be shorter than the input;
     * enabled checks keep their order.
     */
    fun results(
        checks: List<RequestCheck>,
        response: Incoming,
        json: JsonNode?,
        components: JsonNode?,
    ): List<CheckResult> = checks.filter { it.enabled }.map { check ->
        // A check that is filled in wrongly is a problem with the check, said in plain words, not
        // an error.
        val problem = try {
            // Unknown kinds or ops and unreadable values throw IllegalArgumentException; a bad
            // Regex pattern throws PatternSyntaxException, which is a subclass, so it lands here
            // too.
            failure(check, response, json, components)
        } catch (error: IllegalArgumentException) {
            "The check cannot be read: ${error.message}"
        }
        // The check passes exactly when no problem was found; the message is either the problem or
        // the success text.
        CheckResult(check, problem == null, problem ?: passed(check))
    }

    // The problem with one check, or null when it holds.
    fun failure(
        check: RequestCheck,
        response: Incoming,
        json: JsonNode?,
        components: JsonNode?,
    ): String? = when (check.kind) {
        "status" -> status(check.value.trim(), response.status)

        "time" -> {
            // Only a whole number of milliseconds is accepted; "1.5" or a blank value makes the
            // check unreadable.
            val budget = check.value.trim().toLongOrNull()
                ?: throw IllegalArgumentException("${check.value} is not a number of milliseconds")
            // The limit is inclusive, so a budget of 500 passes a response that took 500 ms.
            if (response.elapsedMs <= budget) null
            else "Took ${response.elapsedMs} ms; the limit is $budget ms."
        }

        "header" -> header(check, response.header(check.path.trim()))

        "json" ->
            if (json == null)
                "Expected a JSON body, got ${response.header("content-type") ?: "no content type"}."
            else json(check, json)

        // Only the first few problems are listed, with a count of the rest.
        "schema" -> when {
            // A schema check with no schema set always passes.
            check.schema == null -> null
            // This is tested before any parsing question, because a truncated body cannot be
            // judged against the schema.
            !response.complete ->
                "The body is larger than what is read, so its schema was not checked."
            // An empty body gets its own message, separate from a body that is not JSON.
            json == null && response.body.isEmpty() -> "Expected a body matching the schema; there is none."
            json == null ->
                "Expected a JSON body matching the schema, got ${response.header("content-type") ?: "no content type"}."
            else -> SchemaValidator(components).problems(check.schema, json)
                .takeIf { it.isNotEmpty() }
                ?.let { problems ->
                    val shown = problems.take(SHOWN_PROBLEMS)
                    "The body does not match the schema: " +
                        "${shown.joinToString("; ")}${if (problems.size > shown.size) "; and ${problems.size - shown.size} more." else "."}"
                }
        }

        else -> throw IllegalArgumentException("${check.kind} is not a kind of check")
    }

    /**
     * The forms are tried in order: a class, an inclusive range, then an exact code. For example,
     * 204 / 100 = 2 satisfies "2xx".
     */
    private fun status(wanted: String, got: Int): String? {
        val holds = when {
            CLASS.matches(wanted) -> got / 100 == wanted[0].digitToInt()
            // RANGE guarantees two three-digit numbers, so the split always yields a low and a
            // high part.
            RANGE.matches(wanted) -> wanted.split("-").map { it.trim().toInt() }
                .let { (low, high) -> got in low..high }
            wanted.toIntOrNull() != null -> got == wanted.toInt()
            else -> throw IllegalArgumentException(
                "$wanted is not a status, a class such as 2xx or a range such as 200-299",
            )
        }
        return if (holds) null else "Expected status $wanted, got $got."
    }

    private fun header(check: RequestCheck, value: String?): String? {
        val name = check.path.trim()
        // A blank op means "exists".
        return when (check.op.ifBlank { "exists" }) {
            "exists" -> if (value != null) null else "Expected header $name; it is missing."
            "absent" -> if (value == null) null else "Expected no header $name; it is \"$value\"."
            "equals" -> when {
                // "equals" is exact and case-sensitive, while "contains" below ignores case.
                value == null -> "Expected header $name to be \"${check.value}\"; it is missing."
                value == check.value -> null
                else -> "Expected header $name to be \"${check.value}\", got \"$value\"."
            }
            "contains" -> when {
                value == null -> "Expected header $name to contain \"${check.value}\"; it is missing."
                value.contains(check.value, ignoreCase = true) -> null
                else -> "Expected header $name to contain \"${check.value}\", got \"$value\"."
            }
            "matches" -> when {
                value == null -> "Expected header $name to match ${check.value}; it is missing."
                // The pattern is compiled on every call and may match anywhere in the header
                // value.
                Regex(check.value).containsMatchIn(value) -> null
                else -> "Expected header $name to match ${check.value}, got \"$value\"."
            }
            else -> throw IllegalArgumentException("${check.op} is not a way to check a header")
        }
    }

    private fun json(check: RequestCheck, json: JsonNode): String? {
        // A blank path means the whole document, "$".
        val path = check.path.trim().ifBlank { "$" }
        // A null result is treated as a missing value by every op below.
        val value = JsonPath.read(json, path)

        return when (check.op.ifBlank { "exists" }) {
            "exists" -> if (value != null) null else "Expected $path; it is missing."
            "absent" -> if (value == null) null else "Expected no $path; it is ${shown(value)}."

            // The expected value is read as JSON, or taken as a string when it is not.
            "equals" -> {
                // Text such as 42 or {"a":1} becomes a JSON node; text that does not parse, such
                // as abc, or that yields a missing node becomes a string node.
                val parsed = runCatching { Json.mapper.readTree(check.value) }.getOrNull()
                    ?.takeUnless { it.isMissingNode }
                    ?: Json.mapper.nodeFactory.stringNode(check.value)
                when {
                    value == null -> "Expected $path to be ${shown(parsed)}; it is missing."
                    ApiChecks.same(value, parsed) -> null
                    // This gives a second chance, so the expected 42, parsed as a number, still
                    // passes against the JSON string "42".
                    value.isString && value.asString() == check.value -> null
                    else -> "Expected $path to be ${shown(parsed)}, got ${shown(value)}."
                }
            }

            // A string by what it holds, an array by what it carries, an object by the fields it
            // has.
            "contains" -> when {
                value == null -> "Expected $path to contain \"${check.value}\"; it is missing."
                // String containment here is case-sensitive, unlike the header check.
                value.isString && check.value in value.asString() -> null
                // String elements are compared by their text and all other elements by their JSON
                // text, so 3 matches "3" and true matches "true".
                value.isArray && value.any { (if (it.isString) it.asString() else it.toString()) == check.value } -> null
                value.isObject && value.has(check.value) -> null
                else -> "Expected $path to contain \"${check.value}\", got ${shown(value)}."
            }

            "matches" -> when {
                value == null -> "Expected $path to match ${check.value}; it is missing."
                // Non-string values are matched against their JSON text, such as {"a":1}.
                Regex(check.value).containsMatchIn(if (value.isString) value.asString() else value.toString()) -> null
                else -> "Expected $path to match ${check.value}, got ${shown(value)}."
            }

            "type" -> when {
                value == null -> "Expected $path to be of type ${check.value}; it is missing."
                // "number" also accepts integers and "integer" accepts any integral node, so 3
                // passes both types, while 3.5 passes only "number".
                typeOf(value) == check.value ||
                    check.value == "number" && value.isNumber ||
                    check.value == "integer" && value.isIntegralNumber -> null
                else -> "Expected $path to be of type ${check.value}, got ${typeOf(value)} ${shown(value)}."
            }

            else -> throw IllegalArgumentException("${check.op} is not a way to check a JSON value")
        }
    }

    // What a check gave when it held, in a few words.
    private fun passed(check: RequestCheck): String = when (check.kind) {
        "status" -> "Status is ${check.value}."
        "time" -> "Answered within ${check.value} ms."
        "header" -> "Header ${check.path} ${check.op.ifBlank { "exists" }}" +
            (if (check.value.isNotEmpty()) " \"${check.value}\"" else "") + "."
        "schema" -> "The body matches the schema."
        else -> "${check.path.ifBlank { "$" }} ${check.op.ifBlank { "exists" }}" +
            (if (check.value.isNotEmpty() && check.op !in listOf("exists", "absent")) " ${check.value}" else "") + "."
    }

    /**
     * Integral numbers are tested before general numbers so they report as "integer". Anything
     * unlisted, including JSON null, reports as "null".
     */
    private fun typeOf(value: JsonNode): String = when {
        value.isString -> "string"
        value.isIntegralNumber -> "integer"
        value.isNumber -> "number"
        value.isBoolean -> "boolean"
        value.isArray -> "array"
        value.isObject -> "object"
        else -> "null"
    }

    /**
     * Long values are cut to SHOWN characters plus an ellipsis, so a 200-character array shows
     * only its first 120 characters.
     */
    private fun shown(value: JsonNode): String = value.toString().let {
        if (it.length <= SHOWN) it else it.take(SHOWN) + "…"
    }

    private const val SHOWN = 120
    private const val SHOWN_PROBLEMS = 5

    /**
     * The whole text must match, ignoring case, so "2XX" is accepted but "6xx" is not.
     */
    private val CLASS = Regex("[1-5]xx", RegexOption.IGNORE_CASE)
    /**
     * Spaces are allowed around the dash, as in "200 - 299".
     */
    private val RANGE = Regex("\\d{3}\\s*-\\s*\\d{3}")
}
