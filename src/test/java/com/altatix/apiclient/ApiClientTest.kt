/*
 * Drives ApiClient end to end against a local JDK HttpServer that echoes every request back as
 * JSON. Each test gets a temp folder, a server on a free port, an in-memory history, and an
 * environment dev whose baseUrl points at that server and whose token is secret. The tests cover
 * request building and sending, collection runs with data rows, base URL suggestions, failures
 * turned into status 0, form and multipart bodies with auth, cookies and redirects, and body
 * limits. Several of them also check that the secret value never reaches responses or the recorded
 * history.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import com.altatix.client.apiclient.RequestCheck
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ApiClientTest {

    @TempDir
    lateinit var folder: Path

    private lateinit var server: HttpServer
    private lateinit var client: ApiClient
    /**
     * Read on each use, because the port is known only once the server has bound.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val root get() = folder.toString()
    /**
     * Tests search serialized history records and responses for this exact value.
     */
    private val secret = "s3cr3t-token-value"

    /** Answers /login with a cookie, /redirect with a 302, and anything else with what it was sent. */
    @BeforeEach
    fun start() {
        // Port 0 lets the OS pick a free port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.responseHeaders
            // The path only adds headers; every path still gets the echo body.
            when (exchange.requestURI.path) {
                "/login" -> headers.add("Set-Cookie", "session=abc; Path=/")
                "/redirect" -> headers.add("Location", "/echo/target")
            }
            // Absent headers or query echo as JSON null, which the cookie test reads with isNull.
            val echo = mapOf(
                "path" to exchange.requestURI.rawPath,
                "query" to exchange.requestURI.rawQuery,
                "authorization" to exchange.requestHeaders.getFirst("Authorization"),
                "cookie" to exchange.requestHeaders.getFirst("Cookie"),
                "contentType" to exchange.requestHeaders.getFirst("Content-Type"),
                "body" to String(exchange.requestBody.readAllBytes()),
            )
            val bytes = Json.write(echo).toByteArray()
            headers.add("Content-Type", "application/json")
            // /redirect answers 302 with the echo body and a Location header.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/redirect") 302 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        client = ApiClient(folder, MemoryApiClientHistory())
        runBlocking {
            // Every test starts with dev saved; the base URL test deletes this file again.
            client.environments.save(
                root,
                listOf(ApiEnvironment("dev", listOf(EnvironmentVariable("baseUrl", base), EnvironmentVariable("token", secret, secret = true)))),
            )
        }
    }

    @AfterEach
    fun stop() {
        client.close()
        server.stop(0)
    }

    private fun send(request: ApiClientRequest, environment: String? = "dev", collection: ApiCollection? = null) =
        runBlocking { client.send(request, environment, collection) }

    private fun echoed(body: String) = Json.mapper.readTree(body)

    @Test
    fun `sends a request built from its definition, checks it and records it with the secret hidden`() {
        val collection = ApiCollection(
            "API", variables = listOf(NameValue("name", "Ada")), auth = RequestAuth("bearer", token = "{{token}}"),
        )
        // The lowercase method, the space in the path parameter and the {{$guid}} placeholder are
        // meant to come back normalized: POST, %20 and a 36-character id. ${'$'} puts a literal
        // dollar sign into the raw string.
        val request = ApiClientRequest(
            name = "create", method = "post", url = "{{baseUrl}}/echo/{id}", pathParams = listOf(NameValue("id", "a b")),
            auth = RequestAuth("inherit"), body = RequestBody("json", """{"name": "{{name}}", "ref": "{{${'$'}guid}}"}"""),
            checks = listOf(RequestCheck("status", value = "200"), RequestCheck("json", "$.path", "equals", "/echo/other")),
        )
        val response = send(request, collection = collection)

        // The second check fails because the path that was sent is /echo/a%20b, so a 200 response
        // can still carry failed checks.
        assertEquals(200 to listOf(true, false), response.status to response.checks.map { it.passed })
        val echo = echoed(response.body)
        assertEquals("/echo/a%20b" to "application/json", echo["path"].asString() to echo["contentType"].asString())
        val sent = echoed(echo["body"].asString())
        assertEquals("Ada", sent["name"].asString())
        assertTrue(Regex("[0-9a-f-]{36}").matches(sent["ref"].asString()))
        // The server received the real token, but hide masks it in the echoed body that the client
        // returns.
        assertEquals("Bearer •••", echo["authorization"].asString())

        val entry = client.history.list(root).single()
        // The history keeps the resolved and encoded URL, not the template.
        assertEquals(Triple("POST", "$base/echo/a%20b", 200), Triple(entry.method, entry.url, entry.status))
        val recorded = Json.write(client.history.get(root, entry.id))
        // The whole record is serialized so that the secret is searched for in every field.
        assertFalse(secret in recorded, recorded)
    }

    @Test
    fun `runs a collection once a data row into a report kept in the history`() = runBlocking {
        val collection = ApiCollection(
            "Users", variables = listOf(NameValue("baseUrl", base)),
            requests = listOf(
                ApiClientRequest(name = "user", url = "{{baseUrl}}/users/{{user}}", checks = listOf(RequestCheck("json", "$.path", "equals", "/users/ada"))),
                ApiClientRequest(url = "{{baseUrl}}/{{missing}}"),
            ),
        )
        // There is no environment, so baseUrl comes only from the collection variable.
        val report = client.run(collection, null, listOf(mapOf("user" to "ada"), mapOf("user" to "bob")))

        assertEquals(4, report.total)
        assertEquals(listOf(0, 0, 1, 1), report.steps.map { it.iteration })
        // Row ada passes its first request. {{missing}} never resolves, so the second request
        // fails in both rows, and row bob's path fails the equals check.
        assertEquals(listOf(true, false, false, false), report.steps.map { it.passed })
        // The bodies are short, so the stored run with cut bodies equals the returned report.
        assertEquals(listOf(report), client.history.runs(root))
        val xml = JUnitReport.write(report)
        // The one failed check counts as a failure, and the two unbuilt requests count as errors.
        assertTrue("""tests="4" failures="1" errors="2"""" in xml, xml)
        // Test names number the rows from 1, while iteration counts from 0.
        assertTrue("""name="user [row 2]"""" in xml && """name="GET {{baseUrl}}/{{missing}} [row 1]"""" in xml, xml)
    }

    @Test
    fun `suggests base URLs from the project's server files, the first for environment local`() = runBlocking {
        fun write(path: String, text: String) = folder.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
        // Removes the file saved in start, so no saved local environment exists when it is asked
        // for at the end.
        Files.delete(folder.resolve(EnvironmentStore.FILE))
        write("application.properties", "server.port=8181\nserver.servlet.context-path=/api/\n")
        write("src/server.js", "const PORT = process.env.PORT || 3000;\n\napp.listen(PORT, () => {});\n")
        write("src/test/resources/application.properties", "server.port=9999\n")
        write("node_modules/x/index.js", "app.listen(4000)\n")
        write("Properties/launchSettings.json", """{"profiles": {"web": {"applicationUrl": "https://localhost:7001;http://example.com"}}}""")

        assertEquals(
            listOf(
                BaseUrlSuggestion("https://localhost:7001", "Properties/launchSettings.json"),
                BaseUrlSuggestion("http://localhost:8181/api", "application.properties"),
                BaseUrlSuggestion("http://localhost:3000", "src/server.js:3"),
            ),
            client.baseUrls(),
        )
        // An environment with no saved baseUrl falls back to the first suggestion.
        assertEquals("https://localhost:7001", client.environments.values(root, "local").first["baseUrl"])
    }

    @Test
    fun `a request that can't be built or sent comes back as status 0 and is recorded`() {
        // Binds and then releases a port, so that nothing is listening on it afterwards.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        runBlocking { client.environments.save(root, client.environments.list(root).environments + ApiEnvironment("local")) }
        // The seven failures, in order: a foreign host, an unset variable, an unset path
        // parameter, a bad method, local without a baseUrl, a refused connection and a missing
        // scheme.
        val errors = listOf(
            send(ApiClientRequest(url = "http://api.example.com/x")),
            send(ApiClientRequest(url = "{{baseUrl}}/{{nothing}}")),
            send(ApiClientRequest(url = "{{baseUrl}}/x/{id}")),
            send(ApiClientRequest(method = "GE T", url = "{{baseUrl}}/x")),
            send(ApiClientRequest(url = "{{baseUrl}}/x"), environment = "local"),
            send(ApiClientRequest(url = "http://127.0.0.1:$closed/x")),
            send(ApiClientRequest(url = "127.0.0.1:$closed/echo", auth = RequestAuth("apikey", key = "api_key", value = "{{token}}", place = "query"))),
        )
        // Even inside an error message the api key value is shown masked.
        assertEquals(
            listOf(
                "api.example.com is not this machine, and environment dev does not name it. Requests leave this machine only " +
                    "for hosts an environment names: add a variable such as baseUrl = http://api.example.com to dev.",
                "{{nothing}} has no value in environment dev. Set it in the environment, or take it from a response. Set: {{baseUrl}}, {{token}}.",
                "The path parameter {id} has no value: set it under Params.",
                "GE T is not an HTTP method.",
                "Choose Set base URL to use an address from the project or enter the local API address.",
                "Nothing is listening at 127.0.0.1:$closed: is the app running?",
                "127.0.0.1:$closed/echo?api_key=••• is not an http(s) address. Start it with http:// or https://, or {{baseUrl}}.",
            ),
            errors.map { it.error },
        )
        assertTrue(errors.all { it.status == 0 })
        val entries = client.history.list(root)
        // Each of the seven failures is recorded, every one with status 0.
        assertEquals(7, entries.count { it.status == 0 })
        val recorded = Json.write(entries.map { client.history.get(root, it.id) })
        assertFalse(secret in recorded, recorded)
    }

    @Test
    fun `sends form and multipart bodies with api key and basic auth`() {
        // The multipart field below names this file relative to the folder.
        Files.writeString(folder.resolve("a.txt"), "hello file")
        val form = echoed(
            send(
                ApiClientRequest(
                    method = "POST", url = "{{baseUrl}}/form",
                    body = RequestBody("form", fields = listOf(NameValue("a", "1"), NameValue("b", "x y"), NameValue("c", "off", enabled = false))),
                    auth = RequestAuth("apikey", key = "api_key", value = "{{token}}", place = "query"),
                ),
            ).body,
        )
        // The disabled field c is left out, and the space in b is encoded as %20.
        assertEquals(listOf("a=1&b=x%20y", "application/x-www-form-urlencoded", "api_key=•••"), listOf("body", "contentType", "query").map { form[it].asString() })

        val upload = ApiClientRequest(
            method = "POST", url = "{{baseUrl}}/upload",
            body = RequestBody("multipart", fields = listOf(NameValue("doc", "/a.txt", file = true), NameValue("note", "hi"))),
            auth = RequestAuth("basic", username = "ada", password = "{{token}}"),
        )
        val echo = echoed(send(upload).body)
        // The whole Basic header is compared; it comes back exactly as it was sent.
        assertEquals("Basic YWRhOnMzY3IzdC10b2tlbi12YWx1ZQ==", echo["authorization"].asString())
        val multipart = echo["body"].asString()
        // The file part takes its filename from the path, and parts are separated by CRLF.
        assertTrue("name=\"doc\"; filename=\"a.txt\"" in multipart && "hello file" in multipart && "name=\"note\"\r\n\r\nhi\r\n" in multipart, multipart)
        // A file path that leaves the project folder is refused before anything is sent.
        val outside = send(upload.copy(body = RequestBody("multipart", fields = listOf(NameValue("doc", "../a.txt", file = true)))))
        assertEquals("../a.txt is not a file of the open folder.", outside.error)
    }

    @Test
    fun `keeps cookies per environment until forgotten, and follows redirects only when asked`() {
        send(ApiClientRequest(url = "{{baseUrl}}/login"))
        // Uses the literal base URL, so the same request works with or without an environment.
        val cookie = { environment: String? -> echoed(send(ApiClientRequest(url = "$base/me"), environment).body)["cookie"] }
        assertEquals("session=abc", cookie("dev").asString())
        // A null environment has its own jar and gets no cookie.
        assertTrue(cookie(null).isNull)
        client.forget("dev")
        assertTrue(cookie("dev").isNull)

        val followed = send(ApiClientRequest(url = "{{baseUrl}}/redirect"))
        // The followed redirect reports the final URL and its 200 status.
        assertEquals(200 to "$base/echo/target", followed.status to followed.url)
        assertEquals(302, send(ApiClientRequest(url = "{{baseUrl}}/redirect", followRedirects = false)).status)
    }

    @Test
    fun `cuts a body past the sender's limit and does not pass its schema, and keeps KEEP_BODY of it in the history`() = runBlocking {
        // A separate client on the same folder, whose sender reads at most 16 body characters.
        ApiClient(folder, MemoryApiClientHistory(), JdkHttpSender(maxBody = 16)).use { small ->
            val response = small.send(
                ApiClientRequest(url = "$base/long/path/to/pad/the/answer", checks = listOf(RequestCheck("schema", schema = Json.mapper.readTree("{}")))),
                null,
                null,
            )
            assertEquals(16, response.body.length)
            // size is the length of the whole answer, while body holds only what was read.
            assertTrue(response.size > 100, response.size.toString())
            assertEquals("The body is larger than what is read, so its schema was not checked.", response.checks.single().message)
        }
        // The echo wraps this body in JSON, so the response body is longer than KEEP_BODY.
        val large = ApiClientRequest(method = "POST", url = "$base/echo", body = RequestBody("text", "x".repeat(ApiClientHistory.KEEP_BODY)))
        val sent = client.send(large, null, null)
        val report = client.run(ApiCollection("Large", requests = listOf(large)), null)
        val whole = listOf(sent, report.steps.single().response)
        val kept = listOf(client.history.get(root, client.history.list(root).single().id)!!.response, client.history.run(root, report.id)!!.steps.single().response)
        assertTrue(whole.all { it.body.length > ApiClientHistory.KEEP_BODY })
        // Stored bodies are exactly KEEP_BODY long and are prefixes of the full ones.
        assertTrue(kept.zip(whole).all { (cut, full) -> cut.body.length == ApiClientHistory.KEEP_BODY && full.body.startsWith(cut.body) })
    }
}
