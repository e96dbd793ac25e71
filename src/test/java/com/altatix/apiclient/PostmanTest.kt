/*
 * Checks that Postman.read turns collection, environment and export JSON into this client's
 * requests, variables, auth and environments, and that Postman.write produces text that reads back
 * the same. read flattens folders into one request list, tagging each request with its folder. It
 * maps bodies and auth into RequestBody and RequestAuth, and adds a readable note for each thing
 * it cannot carry over. Malformed or foreign input surfaces as ApiClientException with status 422.
 * Writing blanks secret environment values.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PostmanTest {

    /**
     * A fixture holding a lowercase method, a ":id" path variable, a disabled variable, a file
     * field with two sources, oauth2 auth, GraphQL variables given as a string, an xml raw body, a
     * request without a method, and a file-mode body.
     */
    private val collection = """
        {"info": {"name": "Shop", "schema": "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"},
         "auth": {"type": "basic", "basic": [{"key": "username", "value": "ada"}, {"key": "password", "value": "{{pw}}"}]},
         "variable": [{"key": "baseUrl", "value": "http://localhost:3000"}, {"key": "old", "value": "1", "disabled": true}],
         "event": [{"listen": "prerequest", "script": {"exec": ["pm.environment.set('a', 1)"]}}],
         "item": [
           {"name": "Orders", "item": [
             {"name": "Get order", "request": {"method": "get",
               "url": {"raw": "{{baseUrl}}/orders/:id?full=1", "variable": [{"key": "id", "value": "42"}]},
               "auth": {"type": "apikey", "apikey": {"key": "X-Key", "value": "{{key}}", "in": "query"}}}},
             {"name": "Upload", "request": {"method": "POST", "url": "{{baseUrl}}/files",
               "body": {"mode": "formdata", "formdata": [{"key": "doc", "type": "file", "src": ["a.pdf", "b.pdf"]},
                 {"key": "note", "value": "hi", "disabled": true}]},
               "auth": {"type": "oauth2"}}}
           ]},
           {"name": "Search", "request": {"method": "POST", "url": {"host": ["{{baseUrl}}"], "path": ["graphql"]},
             "body": {"mode": "graphql", "graphql": {"query": "{ items }", "variables": "{\"n\": 1}"}}}},
           {"name": "Raw", "request": {"method": "PUT", "url": "{{baseUrl}}/raw", "header": [{"key": "X-A", "value": "1"}],
             "body": {"mode": "raw", "raw": "<a/>", "options": {"raw": {"language": "xml"}}}}},
           {"name": "Form", "request": {"url": "{{baseUrl}}/form",
             "body": {"mode": "urlencoded", "urlencoded": [{"key": "q", "value": "x"}]}}},
           {"name": "Binary", "request": {"method": "POST", "url": "{{baseUrl}}/bin", "body": {"mode": "file", "file": {"src": "x.bin"}}}}
         ]}
    """.trimIndent()

    @Test
    fun `reads a collection with folders, path variables, bodies, auth and notes`() {
        val read = Postman.read(collection)
        assertEquals("Shop", read.name)
        // Basic auth values are kept as written, so "{{pw}}" stays a placeholder.
        assertEquals(RequestAuth("basic", username = "ada", password = "{{pw}}"), read.auth)
        // A disabled collection variable is kept with enabled = false rather than dropped.
        assertEquals(listOf(NameValue("baseUrl", "http://localhost:3000"), NameValue("old", "1", enabled = false)), read.variables)

        // Six-way destructuring relies on component6, declared at the end of this file, because
        // the standard library's List stops at component5.
        val (order, upload, search, raw, form, binary) = read.requests
        // The two requests inside Orders carry its name, and top-level requests get an empty
        // folder.
        assertEquals(listOf("Orders", "Orders", "", "", "", ""), read.requests.map { it.folder })
        // "get" is upper-cased and ":id" becomes "{id}", while the query string stays.
        assertEquals("GET" to "{{baseUrl}}/orders/{id}?full=1", order.method to order.url)
        assertEquals(listOf(NameValue("id", "42")), order.pathParams)
        assertEquals(RequestAuth("apikey", key = "X-Key", value = "{{key}}", place = "query"), order.auth)
        // Only the first source, a.pdf, of the file field is kept, and the disabled field stays,
        // marked disabled.
        assertEquals(
            RequestBody("multipart", fields = listOf(NameValue("doc", "a.pdf", file = true), NameValue("note", "hi", enabled = false))),
            upload.body,
        )
        // oauth2 has no mapping, so the request gets a default RequestAuth() and a note is added.
        assertEquals(RequestAuth(), upload.auth)
        // A URL given as host and path arrays is joined with "/".
        assertEquals("{{baseUrl}}/graphql", search.url)
        // GraphQL becomes a JSON text body whose variables string is parsed into an object; going
        // through readTree ignores spacing.
        assertEquals("""{"query":"{ items }","variables":{"n":1}}""", Json.mapper.readTree(search.body.text).toString())
        // The raw body's xml language becomes the content type application/xml.
        assertEquals(RequestBody("text", "<a/>", contentType = "application/xml"), raw.body)
        assertEquals(listOf(NameValue("X-A", "1")), raw.headers)
        assertEquals(RequestBody("form", fields = listOf(NameValue("q", "x"))), form.body)
        // A missing method defaults to GET, and missing auth becomes "inherit".
        assertEquals("GET" to RequestAuth("inherit"), form.method to form.auth)
        // A file-mode body cannot be carried, so it becomes an empty RequestBody() plus the Binary
        // note.
        assertEquals(RequestBody(), binary.body)
        // The collection-level prerequest event alone produces the scripts note.
        assertEquals(
            listOf(
                "Auth of type oauth2 did not come over; set it again.",
                "Binary sends a file as its whole body, which did not come over.",
                "The collection's scripts did not come over; write its checks as checks.",
            ),
            read.notes,
        )

        // A folder's auth reaches the requests inside it, nested folders included, that have none of their own.
        val nested = Postman.read("""{"info": {"name": "N"}, "auth": {"type": "noauth"}, "item": [{"name": "F",
            "auth": {"type": "bearer", "bearer": [{"key": "token", "value": "{{t}}"}]},
            "item": [{"name": "x", "request": "http://localhost/x"}, {"name": "G", "item": [{"name": "y", "request": {"url": "/y"}}]}]}]}""")
        // Both x, given as a bare URL string, and y, one folder deeper in G, take F's bearer auth
        // instead of the collection's noauth.
        assertEquals(List(2) { RequestAuth("bearer", token = "{{t}}") }, nested.requests.map { it.auth })
    }

    @Test
    fun `reads an environment and an export of several, and refuses what is not Postman`() {
        // In an environment file a secret-typed value keeps secret = true, and an entry with
        // enabled false is dropped, unlike collection variables.
        val environment = """{"name": "dev", "values": [{"key": "baseUrl", "value": "http://dev.test", "enabled": true},
            {"key": "token", "value": "t0k3n", "type": "secret"}, {"key": "off", "value": "x", "enabled": false}]}"""
        val dev = ApiEnvironment("dev", listOf(EnvironmentVariable("baseUrl", "http://dev.test"), EnvironmentVariable("token", "t0k3n", secret = true)))
        assertEquals(listOf(dev), Postman.read(environment).environments)

        // The export's name is the first collection's, while requests from both are merged: 6 from
        // Shop plus 1 from Two make 7.
        val export = Postman.read("""{"collections": [$collection, {"info": {"name": "Two"}, "item": [{"name": "x", "request": "http://localhost/x"}]}],
            "environments": [$environment]}""")
        assertEquals("Shop" to 7, export.name to export.requests.size)
        assertEquals(listOf(dev), export.environments)

        // Broken JSON and JSON of another format both end in status 422.
        assertEquals(422, assertThrows(ApiClientException::class.java) { Postman.read("{not json") }.status)
        assertEquals(422, assertThrows(ApiClientException::class.java) { Postman.read("""{"openapi": "3.0.0"}""") }.status)
    }

    @Test
    fun `writes a collection that reads back the same, and an environment without secret values`() {
        val read = Postman.read(collection)
        // write takes the parsed name, requests, variables and auth; its text is then read again.
        val written = Postman.write(read.name, read.requests, read.variables, read.auth)
        val again = Postman.read(written)
        // A text body is written without its language, so its content type does not come back.
        val same = { requests: List<ApiClientRequest> ->
            requests.map { it.copy(id = "", body = it.body.copy(contentType = null)) }
        }
        assertEquals(same(read.requests), same(again.requests))
        assertEquals(read.variables to read.auth, again.variables to again.auth)

        // The secret's value is written empty, so it reads back as "" with secret still set, while
        // the plain variable keeps its value 1.
        val text = Postman.write(ApiEnvironment("dev", listOf(EnvironmentVariable("token", "t0k3n", secret = true), EnvironmentVariable("a", "1"))))
        assertEquals(
            listOf(EnvironmentVariable("token", "", secret = true), EnvironmentVariable("a", "1")),
            Postman.read(text).environments.single().variables,
        )
    }
}

/**
 * Supports the six-way destructuring above; like list indexing, it throws
 * IndexOutOfBoundsException on a shorter list.
 */
private operator fun <T> List<T>.component6(): T = this[5]
