/*
 * Tests ResponseChecks.results, which turns RequestCheck values into pass flags with messages for
 * one Incoming response. It also tests SchemaValidator and JsonPath, which those checks use. The
 * shared response is a 201 JSON body with two headers, a 120 ms time and a flag saying the body
 * was read whole. results gets the parsed body and the components tree, so schema references can
 * resolve. The tests cover each check kind, failure messages, checks that are malformed, status
 * patterns, schema summaries and path syntax.
 */
package com.altatix.apiclient

import com.altatix.automator.api.JsonPath
import com.altatix.client.Json
import com.altatix.client.apiclient.RequestCheck
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResponseChecksTest {

    /**
     * A float price, a mixed-type array and a hyphenated key holding null feed numeric equality,
     * contains, quoted paths and exists-on-null.
     */
    private val body = """{"id": 7, "price": 1.0, "name": "Ada", "tags": ["a", 1], "user-name": {"x": null}}"""
    /**
     * Holds the status, headers, raw bytes, a true flag that the body was read whole, its length,
     * 120 ms and the URL. The truncated case below sets the flag to false.
     */
    private val incoming = Incoming(
        201, listOf("Content-Type" to "application/json", "X-Trace" to "abc-123"),
        body.toByteArray(), true, body.length.toLong(), 120, "http://localhost/items",
    )
    /**
     * "#/components/schemas/Item" resolves against this tree, so the tree itself starts at the
     * schemas key.
     */
    private val components = Json.mapper.readTree(
        """{"schemas": {"Item": {"type": "object", "required": ["id", "name"], "additionalProperties": false,
           "properties": {"id": {"type": "integer", "minimum": 1}, "price": {"type": "number"},
           "name": {"type": "string", "enum": ["Ada", "Bob"]}, "tags": {"type": "array"},
           "user-name": {"type": "object"}}}}}""",
    )

    /**
     * Runs all checks against a response and keeps only each pass flag and message; a disabled
     * check yields no result.
     */
    private fun results(vararg checks: RequestCheck, response: Incoming = incoming) =
        ResponseChecks.results(checks.toList(), response, Json.mapper.readTree(String(response.body)), components)
            .map { it.passed to it.message }

    private fun schema(text: String) = RequestCheck("schema", schema = Json.mapper.readTree(text))

    @Test
    fun `checks status, time, headers, JSON paths and schema of a response`() {
        val got = results(
            RequestCheck("status", value = "2xx"),
            RequestCheck("time", value = "100"),
            RequestCheck("header", "x-trace", "matches", "^abc-\\d+$"),
            RequestCheck("header", "Content-Type", "contains", "JSON"),
            RequestCheck("json", "$.price", "equals", "1"),
            RequestCheck("json", "$.tags", "contains", "1"),
            RequestCheck("json", "$['user-name'].x", "exists"),
            RequestCheck("json", "$.id", "type", "number"),
            RequestCheck("json", "$.missing", "absent"),
            schema("""{"${'$'}ref": "#/components/schemas/Item"}"""),
            RequestCheck("json", "$.name", "equals", "Bob", enabled = false),
        )
        // Eleven checks give ten results because the disabled one is skipped. Only time fails,
        // since 120 ms exceeds 100. Header names match regardless of case, and "JSON" is found in
        // "application/json". "1" equals 1.0 numerically, tags contains the number 1, exists
        // passes for a key holding null, and 7 counts as type number.
        assertEquals(
            listOf(true, false, true, true, true, true, true, true, true, true),
            got.map { it.first },
        )
        assertEquals("Took 120 ms; the limit is 100 ms.", got[1].second)
    }

    @Test
    fun `a check filled in wrongly says so as its result`() {
        // Each check is malformed: "ok" is no status pattern, "(" is no valid regex, "items" lacks
        // "$", "bigger" is no operator and "cookie" is no kind.
        val got = results(
            RequestCheck("status", value = "ok"),
            RequestCheck("header", "X-Trace", "matches", "("),
            RequestCheck("json", "items", "exists"),
            RequestCheck("json", "$.id", "bigger"),
            RequestCheck("cookie"),
        )
        // Malformed checks do not throw; each one fails with a message that explains it.
        assertTrue(got.all { !it.first && it.second.startsWith("The check cannot be read: ") }, got.toString())
    }

    @Test
    fun `status takes exact codes, classes and inclusive ranges`() {
        val got = results(
            RequestCheck("status", value = "201"),
            RequestCheck("status", value = "200"),
            RequestCheck("status", value = "200 - 201"),
            RequestCheck("status", value = "202-299"),
            RequestCheck("status", value = "3XX"),
        )
        // Against status 201, exact 201 passes and 200 fails. "200 - 201", with spaces, is an
        // inclusive range that holds 201, while "202-299" leaves it out. Upper-case "3XX" also
        // fails.
        assertEquals(listOf(true, false, true, false, false), got.map { it.first })
        assertEquals("Expected status 200, got 201.", got[1].second)
    }

    @Test
    fun `a failed JSON check names what it found`() {
        val got = results(
            RequestCheck("json", "$.name", "equals", "Bob"),
            RequestCheck("json", "$.tags[5]", "exists"),
            RequestCheck("json", "$.id", "type", "string"),
            RequestCheck("header", "X-Trace", "absent"),
        )
        // Messages quote strings, name a missing index, give the found type with its value (7
        // reads as integer), and show a header's value when absence was expected.
        assertEquals(
            listOf(
                "Expected $.name to be \"Bob\", got \"Ada\".",
                "Expected $.tags[5]; it is missing.",
                "Expected $.id to be of type string, got integer 7.",
                "Expected no header X-Trace; it is \"abc-123\".",
            ),
            got.map { it.second },
        )
    }

    @Test
    fun `a schema check lists what the body breaks, and never passes a body it could not read whole`() {
        val strict = schema(
            """{"type": "object", "required": ["id", "owner"], "additionalProperties": false,
               "properties": {"id": {"type": "integer", "maximum": 7, "exclusiveMaximum": true},
               "price": {"oneOf": [{"type": "number"}, {"minimum": 0}]}, "name": {"type": "string", "format": "email"},
               "tags": {"type": "array", "items": {"anyOf": [{"type": "string"}, {"type": "boolean"}]}}}}""",
        )
        // Five problems are listed, separated by "; ", and the rest are counted. 7 breaks an
        // exclusive maximum of 7, price 1.0 matches both oneOf variants, "Ada" is no email, and
        // tags[1], the number 1, matches neither variant. The sixth, user-name against
        // additionalProperties false, shows only as "and 1 more".
        assertEquals(
            false to "The body does not match the schema: $: lacks owner, which is required; " +
                "$.id: 7 is above or at the maximum 7; $.price: matches 2 of its variants; exactly one may; " +
                "$.name: \"Ada\" is not a email; $.tags[1]: matches none of its 2 variants; and 1 more.",
            results(strict).single(),
        )
        // Same bytes, but flagged as not read whole with a size of 10,000: even the empty schema,
        // which accepts any value, fails.
        val cut = Incoming(200, emptyList(), body.toByteArray(), false, 10_000, 5, "http://localhost/items")
        assertEquals(false, results(schema("{}"), response = cut).single().first)
    }

    @Test
    fun `SchemaValidator reports a reference the document lacks, nullability and string bounds`() {
        val validator = SchemaValidator(components)
        val value = Json.mapper.readTree("""{"a": null, "b": "abcdef", "c": "not-a-uuid"}""")
        val problems = validator.problems(
            Json.mapper.readTree(
                """{"properties": {"a": {"type": "string"}, "b": {"type": "string", "maxLength": 3, "pattern": "^x"},
                   "c": {"format": "uuid"}, "d": {"${'$'}ref": "#/components/schemas/None"}}}""",
            ),
            value,
        )
        // null fails type string and is reported as not allowed. b breaks both maxLength (6 > 3)
        // and the pattern. c breaks the uuid format. d's missing reference goes unreported because
        // the value has no d.
        assertEquals(
            listOf(
                "$.a: is null, which it may not be",
                "$.b: is 6 characters, longer than 3",
                "$.b: \"abcdef\" does not match ^x",
                "$.c: \"not-a-uuid\" is not a uuid",
            ),
            problems,
        )
        // Checked at the root, the missing reference becomes a problem message instead of an
        // exception.
        assertEquals(
            listOf("$: the schema names #/components/schemas/None, which the document does not have"),
            validator.problems(Json.mapper.readTree("""{"${'$'}ref": "#/components/schemas/None"}"""), value),
        )
    }

    @Test
    fun `JsonPath reads names, quoted names and indexes, and refuses what is not a path`() {
        val node = Json.mapper.readTree("""{"a": {"b c": [10, {"it's": true}]}}""")
        // Quoted names may hold spaces and, escaped with a backslash, an apostrophe; indexes are
        // zero-based.
        assertEquals("10", JsonPath.read(node, "$.a['b c'][0]").toString())
        assertEquals("true", JsonPath.read(node, """$.a['b c'][1]['it\'s']""").toString())
        // A missing key or an index out of range gives null rather than throwing.
        assertNull(JsonPath.read(node, "$.a.x.y"))
        assertNull(JsonPath.read(node, "$.a['b c'][2]"))
        // An unquoted name in brackets, or a path without a leading "$", throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { JsonPath.read(node, "$.a[b]") }
        assertThrows(IllegalArgumentException::class.java) { JsonPath.read(node, "a.b") }
    }
}
