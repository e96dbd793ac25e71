/*
 * Binds one project folder to its collection and environment stores, a history and an HTTP sender.
 * Both send and run go through exchange. exchange calls prepare to resolve variables into an
 * outgoing request, then sends it, and turns build or send failures into status-0 responses
 * instead of exceptions. The results are recorded with bodies cut to KEEP_BODY characters, while
 * callers get the whole response. Secret values are masked in URLs, headers, bodies, errors and
 * check messages through the prepared request's hide. Cookies are kept in a jar keyed by folder
 * and environment. close must be called to release the sender and the history.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RunReport
import com.altatix.client.apiclient.RunStep
import com.altatix.codewriter.CodeWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.invariantSeparatorsPathString

/**
 * The API client of one open project folder: its collections, environments and history, and
 * the requests it sends and runs.
 */
class ApiClient(
    private val folder: Path,
    val history: ApiClientHistory,
    private val sender: HttpSender = JdkHttpSender(),
) : AutoCloseable {

    /** The folder as the stores and the history key it. */
    private val root = folder.toString()
    /**
     * One writer serves both stores and the file reads made by baseUrls.
     */
    private val writer = CodeWriter(folder)
    val collections = CollectionStore(writer)
    /**
     * The environment store receives its fallback base URL as a lambda: the first suggestion
     * found, or null when there is none.
     */
    val environments = EnvironmentStore(writer) { baseUrls().firstOrNull()?.url }

    /** Local base URLs that the folder's server files point to. */
    suspend fun baseUrls(): List<BaseUrlSuggestion> =
        ProjectBaseUrls(
            files = {
                Files.walk(folder).use { paths ->
                    paths.filter { Files.isRegularFile(it) }.map { folder.relativize(it).invariantSeparatorsPathString }.toList()
                }
            },
            read = { writer.read(it).text },
        ).suggestions()

    /** [request] built with the variables of [row], [environment] and [collection], nearest first. */
    suspend fun prepare(
        request: ApiClientRequest,
        environment: String?,
        collection: ApiCollection?,
        row: Map<String, String> = emptyMap(),
    ): PreparedRequest {
        // The environment's values, plus the hidden set that Variables uses later to mask output.
        val (values, hidden) = environments.values(root, environment)
        // Disabled collection variables are dropped; with duplicate names, associate keeps the
        // last one.
        val shared = collection?.variables.orEmpty().filter { it.enabled }.associate { it.name to it.value }
        // The environment is listed before the collection, and over(row) puts the data row above
        // both. For example, a name set in both the row and the environment takes the row's value.
        // The label names the environment in error messages, or falls back to "the environment"
        // when the environment is null.
        val variables = Variables(listOf(values, shared), hidden, environment?.let { "environment $it" } ?: "the environment")
            .over(row)
        // Build failures are rethrown with the same status, but their message is passed through
        // hide so that resolved secrets do not leak.
        val outgoing = try {
            RequestBuilder.build(
                request, variables, collection?.auth, folder, Targets.hostsIn(values.values), environment, jar(environment),
            )
        } catch (error: ApiClientException) {
            throw ApiClientException(error.status, variables.hide(error.message))
        }
        // Passes hide as a function so that exchange can mask the response text after the request
        // is sent.
        return PreparedRequest(outgoing, variables::hide)
    }

    /** Sends [request], checks what came back and records it in the history. */
    suspend fun send(request: ApiClientRequest, environment: String?, collection: ApiCollection?): ApiClientResponse {
        val response = exchange(request, environment, collection, emptyMap())
        // Failed sends come back with status 0, so they are recorded here too.
        val entry = HistoryEntry(UUID.randomUUID().toString(), System.currentTimeMillis(), response.method, response.url, response.status)
        history.add(root, HistoryRecord(entry, response.kept()))
        return response
    }

    /** Every request of [collection] in order, once for each of [rows], kept in the history. */
    suspend fun run(
        collection: ApiCollection,
        environment: String?,
        rows: List<Map<String, String>> = listOf(emptyMap()),
    ): RunReport {
        val startedAt = System.currentTimeMillis()
        // Rows form the outer loop and requests the inner one. For example, 2 rows × 2 requests
        // give 4 steps with iterations 0,0,1,1. An empty rows list gives no steps and a total of
        // 0.
        val steps = rows.flatMapIndexed { iteration, row ->
            collection.requests.map { request ->
                val response = exchange(request, environment, collection, row)
                // all is true for an empty list, so a request with no checks passes whenever some
                // status came back, including 302.
                val passed = response.status > 0 && response.error == null && response.checks.all { it.passed }
                RunStep(request.name.ifBlank { "${request.method} ${request.url}" }, iteration, passed, response)
            }
        }
        val report = RunReport(
            UUID.randomUUID().toString(), collection.name, environment, startedAt, System.currentTimeMillis(), steps.size, steps,
        )
        // Only the stored copy has its bodies cut; the returned report keeps the full bodies.
        history.addRun(root, report.copy(steps = steps.map { it.copy(response = it.response.kept()) }))
        return report
    }

    /** Throws away the cookies kept for [environment]. */
    fun forget(environment: String?) = sender.forget(jar(environment))

    override fun close() {
        sender.close()
        history.close()
    }

    private suspend fun exchange(
        request: ApiClientRequest,
        environment: String?,
        collection: ApiCollection?,
        row: Map<String, String>,
    ): ApiClientResponse {
        // A request that cannot be built is reported with its unresolved method and URL, and its
        // message is already masked by prepare.
        val prepared = try {
            prepare(request, environment, collection, row)
        } catch (error: ApiClientException) {
            return ApiClientResponse(request.method, request.url, 0, error = error.message)
        }
        val outgoing = prepared.outgoing
        val incoming = try {
            sender.send(outgoing)
        } catch (error: IllegalStateException) {
            return ApiClientResponse(outgoing.method, prepared.hide(outgoing.uri.toString()), 0, error = prepared.hide(error.message.orEmpty()))
        }
        // The body is decoded as UTF-8 whatever content type the server declared.
        val body = String(incoming.body, Charsets.UTF_8)
        // A body that does not parse, or parses to a missing node, gives null JSON to the checks.
        val json = runCatching { Json.mapper.readTree(body) }.getOrNull()?.takeUnless { it.isMissingNode }
        // Checks run against the unmasked incoming response and JSON; only their messages are
        // masked afterwards.
        return ApiClientResponse(
            method = outgoing.method,
            url = prepared.hide(incoming.url),
            status = incoming.status,
            headers = incoming.headers.map { (name, value) -> NameValue(name, prepared.hide(value)) },
            body = prepared.hide(body),
            size = incoming.size,
            timeMs = incoming.elapsedMs,
            checks = ResponseChecks.results(request.checks, incoming, json, null)
                .map { it.copy(message = prepared.hide(it.message)) },
        )
    }

    /** [this] as the history keeps it: at most [ApiClientHistory.KEEP_BODY] characters of its body. */
    private fun ApiClientResponse.kept() = copy(body = body.take(ApiClientHistory.KEEP_BODY))

    /**
     * The jar key joins the folder path and the environment name with a NUL character. A null
     * environment shares a key with an empty name, and different folders never share cookies.
     */
    private fun jar(environment: String?) = "$root\u0000${environment.orEmpty()}"
}
