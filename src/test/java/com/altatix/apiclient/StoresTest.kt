/*
 * Tests EnvironmentStore and CollectionStore, which keep environments and request collections as
 * files in a project folder through a CodeWriter. It also tests the CodeWriter's own conflict
 * rules. Environment secrets stay in the store's memory, never in the file, and values merges them
 * back in. Values taken from responses sit in memory above the file until cleared. Collection
 * saves replace literal credentials and report each one removed. Failures surface as
 * ApiClientException or CodeWriterException carrying an HTTP-style status, which the status helper
 * returns.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoresTest {

    @TempDir
    lateinit var folder: Path

    /**
     * Lazy, so the CodeWriter is built only after JUnit has filled in folder.
     */
    private val writer by lazy { CodeWriter(folder) }
    /**
     * Most store calls take the folder as a string root, though CollectionStore.list takes the
     * Path.
     */
    private val root get() = folder.toString()

    /**
     * Runs a suspending store call, requires an ApiClientException and returns its status.
     */
    private fun status(block: suspend () -> Unit): Int =
        assertThrows(ApiClientException::class.java) { runBlocking { block() } }.status

    @Test
    fun `environments keep secrets out of their file and hand them to requests`() = runBlocking {
        val store = EnvironmentStore(writer) { "http://localhost:8080" }
        // With no file, list offers a single "local" environment whose baseUrl comes from the
        // constructor's lambda, marked set.
        assertEquals(
            listOf(ApiEnvironment("local", listOf(EnvironmentVariable("baseUrl", "http://localhost:8080", set = true)))),
            store.list(root).environments,
        )

        // The name " dev " is trimmed, since values(root, "dev") finds it below.
        val saved = store.save(
            root,
            listOf(
                ApiEnvironment(" dev ", listOf(EnvironmentVariable("baseUrl", "http://dev.test"), EnvironmentVariable("pin", "s3cr3t-pin", secret = true))),
            ),
        )
        val file = Files.readString(folder.resolve(EnvironmentStore.FILE))
        // The secret's value is absent from the file text.
        assertFalse("s3cr3t-pin" in file, file)
        assertEquals(EnvironmentStore.FILE, saved.path)
        // The returned copy shows the secret blank but set = true, so a caller can tell a value is
        // held.
        assertEquals(EnvironmentVariable("pin", "", secret = true, set = true), saved.environments.single().variables[1])
        // values returns the merged map plus the names of secret entries, with the secret read
        // from memory.
        assertEquals(mapOf("baseUrl" to "http://dev.test", "pin" to "s3cr3t-pin") to setOf("pin"), store.values(root, "dev"))

        // Saving again without retyping the secret keeps it in memory.
        store.save(root, listOf(ApiEnvironment("dev", listOf(EnvironmentVariable("pin", "", secret = true)))))
        // An empty secret on save keeps the held value; baseUrl is gone because the new list omits
        // it.
        assertEquals(mapOf("pin" to "s3cr3t-pin"), store.values(root, "dev").first)
    }

    @Test
    fun `values taken from responses override the file until cleared, and are hidden when secret-looking`() = runBlocking {
        val store = EnvironmentStore(writer)
        store.save(root, listOf(ApiEnvironment("dev", listOf(EnvironmentVariable("userId", "1")))))
        // take holds response values in memory per environment, and accepts "prod" even though no
        // file entry has that name.
        store.take(root, "dev", mapOf("userId" to "2", "accessToken" to "abcdefgh"))
        store.take(root, "prod", mapOf("userId" to "3"))

        // The taken userId 2 overrides the file's 1, and accessToken is reported as secret though
        // nothing marked it so.
        assertEquals(mapOf("userId" to "2", "accessToken" to "abcdefgh") to setOf("accessToken"), store.values(root, "dev"))
        // list shows taken values as latest, masking accessToken as "•••"; prod, held only in
        // memory, is not listed.
        assertEquals(listOf("2", "•••"), store.list(root).environments.single().variables.map { it.latest })
        // Clearing dev's taken values leaves prod's, and values falls back to the file's userId 1.
        store.clearTaken(root, "dev")
        assertEquals(emptyMap<String, String>(), store.taken(root, "dev"))
        assertEquals(mapOf("userId" to "3"), store.taken(root, "prod"))
        assertEquals(mapOf("userId" to "1"), store.values(root, "dev").first)
    }

    @Test
    fun `environments refuse blank and duplicate names and an unknown environment`() {
        val store = EnvironmentStore(writer)
        assertEquals(422, status { store.save(root, listOf(ApiEnvironment(" "))) })
        // "dev " trims to "dev", so the pair counts as a duplicate.
        assertEquals(422, status { store.save(root, listOf(ApiEnvironment("dev"), ApiEnvironment("dev "))) })
        // An environment in neither the file nor the default gives 404.
        assertEquals(404, status { store.values(root, "staging") })
        // Makes the directory so the file can be written; the file is JSON but not a list of
        // environments, so list fails with 422.
        Files.createDirectories(folder.resolve("api/requests"))
        Files.writeString(folder.resolve(EnvironmentStore.FILE), "[1, 2]")
        assertEquals(422, status { store.list(root) })
    }

    @Test
    fun `collections are saved without literal secrets and listed back`() = runBlocking {
        val store = CollectionStore(writer)
        val saved = store.save(
            ApiCollection(
                name = "Get Me!",
                requests = listOf(
                    ApiClientRequest(
                        name = "me", url = "{{baseUrl}}/me",
                        headers = listOf(NameValue("X-Api-Key", "k-123456"), NameValue("Authorization", "Bearer {{token}}"), NameValue("X-Access-Key", "ak-7890")),
                        auth = RequestAuth("basic", username = "ada", password = "hunter22"),
                    ),
                ),
                variables = listOf(NameValue("clientSecret", "abc"), NameValue("token", "{{login}}")),
                auth = RequestAuth("bearer", token = "eyJhbGciOi"),
            ),
        )
        // The file name comes from the collection name: here "Get Me!" becomes get-me.json under
        // api/requests.
        assertEquals("api/requests/get-me.json", saved.collection.file)
        // Here the order is: collection auth, variables, each request's headers, then its auth.
        // Values that hold a "{{...}}" placeholder, such as the Authorization header and token,
        // are left, as is the basic username.
        assertEquals(
            listOf(
                "the token of the collection's auth",
                "the value of variable clientSecret",
                "header X-Api-Key of me",
                "header X-Access-Key of me",
                "the password of me's auth",
            ),
            saved.scrubbed,
        )
        val text = Files.readString(folder.resolve("api/requests/get-me.json"))
        // None of the literal secrets remain in the written text.
        assertTrue(listOf("k-123456", "ak-7890", "hunter22", "eyJhbGciOi").none { it in text }, text)
        // list reads the file back as a collection equal to the saved one.
        assertEquals(listOf(saved.collection), store.list(folder))
    }

    @Test
    fun `collections refuse an unnamed collection and a path outside the folder, and leave unchanged text alone`() = runBlocking {
        val store = CollectionStore(writer)
        assertEquals(422, status { store.save(ApiCollection(" ")) })
        // A ".." escaping api/requests is refused, as is a file outside it.
        assertEquals(422, status { store.save(ApiCollection("x", file = "api/requests/../secrets.json")) })
        assertEquals(422, status { store.save(ApiCollection("x", file = "src/x.json")) })
        assertEquals(422, status { store.save(ApiCollection("Environments")) })

        val collection = ApiCollection("Users", listOf(ApiClientRequest(name = "list", url = "/users")))
        store.save(collection)
        val file = folder.resolve("api/requests/users.json")
        // Backdates the file so that skipping the write of unchanged text can be seen.
        val old = FileTime.fromMillis(1_000_000)
        Files.setLastModifiedTime(file, old)
        store.save(collection)
        assertEquals(old, Files.getLastModifiedTime(file))
        store.save(collection.copy(requests = emptyList()))
        // Changed text is written, which moves the timestamp forward.
        assertTrue(Files.getLastModifiedTime(file) > old)
    }

    @Test
    fun `the code writer refuses a missing file, a second create and a stale save`() {
        // create returns a version that a later save must pass.
        val created = writer.create("api/requests/a.json", "one", Author.USER)
        assertEquals(409, assertThrows(CodeWriterException::class.java) { writer.create("api/requests/a.json", "two", Author.USER) }.status)
        writer.save("api/requests/a.json", "two", created.version)
        // The version was already used to write "two", so reusing it conflicts with 409 and the
        // text stays "two".
        assertEquals(409, assertThrows(CodeWriterException::class.java) { writer.save("api/requests/a.json", "three", created.version) }.status)
        assertEquals("two", writer.read("api/requests/a.json").text)
        // Reading a file that does not exist gives 404.
        assertEquals(404, assertThrows(CodeWriterException::class.java) { writer.read("api/requests/b.json") }.status)
    }
}
