/*
 * Sends HTTP requests through the JDK HttpClient, caching one client per cookie jar and redirect
 * setting, all running on one shared virtual-thread executor. send builds the request without the
 * restricted headers and awaits the response. It turns transport failures into
 * IllegalStateException with readable messages, then reads at most maxBody bytes and reports
 * whether the body ended. Cookie managers are kept per jar apart from the clients, so forget can
 * clear a jar's cookies, and close shuts every client before the executor.
 */
package com.altatix.apiclient

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible

/** An [HttpSender] on the JDK's own client, on virtual threads. */
class JdkHttpSender(private val maxBody: Int = MAX_BODY) : HttpSender {

    /**
     * Shared by every client built in newClient, and closed only after those clients in close.
     */
    private val executor = Executors.newVirtualThreadPerTaskExecutor()
    /**
     * One CookieManager per jar name, shared by both redirect variants of that jar's client, so
     * cookies set through one are sent by the other.
     */
    private val cookies = ConcurrentHashMap<String, CookieManager>()
    /**
     * Keyed by jar and followRedirects, so there are at most two clients per jar.
     */
    private val clients = ConcurrentHashMap<Pair<String, Boolean>, HttpClient>()

    override suspend fun send(request: Outgoing): Incoming {
        // computeIfAbsent builds each client once, and later sends with the same key reuse it.
        val client = clients.computeIfAbsent(request.jar to request.followRedirects, ::newClient)

        val builder = HttpRequest.newBuilder(request.uri).timeout(Duration.ofMillis(request.timeoutMs))
        // Names are compared in lower case, so "Host" or "Content-Length" from the caller are
        // dropped and the client sets its own.
        request.headers
            .filterNot { (name, _) -> name.lowercase() in RESTRICTED }
            .forEach { (name, value) -> builder.header(name, value) }
        // A null body sends no body whatever the method.
        builder.method(
            request.method,
            request.body?.let(HttpRequest.BodyPublishers::ofByteArray)
                ?: HttpRequest.BodyPublishers.noBody(),
        )

        // Started before sending, so elapsedMs covers connecting, waiting and reading the body.
        val started = System.nanoTime()
        // Catch order matters: HttpConnectTimeoutException is an HttpTimeoutException, and both it
        // and ConnectException are IOExceptions, so the general IOException case must come last.
        val response = try {
            client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (e: HttpConnectTimeoutException) {
            throw IllegalStateException("${request.uri.authority} did not take the connection within ${CONNECT_MS / 1000} s.", e)
        } catch (e: HttpTimeoutException) {
            throw IllegalStateException(
                "No answer within ${request.timeoutMs / 1000.0} s. Raise the timeout in the " +
                    "request's settings if it is slow on purpose.",
                e,
            )
        } catch (e: ConnectException) {
            throw IllegalStateException("Nothing is listening at ${request.uri.authority}: is the app running?", e)
        } catch (e: UnresolvedAddressException) {
            throw IllegalStateException("There is no host ${request.uri.host}.", e)
        } catch (e: IOException) {
            throw IllegalStateException(e.message ?: e::class.simpleName ?: "The connection failed.", e)
        }

        // Reading the stream blocks, so it runs on the IO dispatcher, and runInterruptible lets
        // coroutine cancellation interrupt the read.
        val (bytes, complete) = runInterruptible(Dispatchers.IO) {
            response.body().use(::read)
        }
        val elapsedMs = (System.nanoTime() - started) / 1_000_000

        return Incoming(
            status = response.statusCode(),
            // Drops the HTTP/2 `:status` pseudo-header.
            headers = response.headers().map()
                .flatMap { (name, values) -> values.map { name to it } }
                .filterNot { it.first == ":status" },
            body = bytes,
            complete = complete,
            size = if (complete) {
                bytes.size.toLong()
            } else {
                // For a truncated body, a larger Content-Length wins, e.g. 104857600 declared
                // against 67108864 read; without the header, -1 loses and size is only what was
                // read.
                maxOf(response.headers().firstValueAsLong("content-length").orElse(-1), bytes.size.toLong())
            },
            elapsedMs = elapsedMs,
            url = response.uri().toString(),
        )
    }

    private fun read(input: InputStream): Pair<ByteArray, Boolean> {
        val bytes = input.readNBytes(maxBody)
        // One extra read shows whether anything remained past maxBody, so a body of exactly
        // maxBody bytes still counts as complete.
        return bytes to (input.read() == -1)
    }

    override fun forget(jar: String) {
        // Only empties the store, and the manager stays mapped for existing clients; an unknown
        // jar does nothing.
        cookies[jar]?.cookieStore?.removeAll()
    }

    override fun close() {
        // Failures closing one client do not stop the others from being closed.
        clients.values.forEach { runCatching { it.close() } }
        executor.close()
    }

    private fun newClient(key: Pair<String, Boolean>): HttpClient {
        val (jar, follow) = key
        return HttpClient.newBuilder()
            .executor(executor)
            .connectTimeout(Duration.ofMillis(CONNECT_MS))
            .followRedirects(if (follow) HttpClient.Redirect.NORMAL else HttpClient.Redirect.NEVER)
            // Each jar keeps its own cookies.
            .cookieHandler(cookies.computeIfAbsent(jar) { CookieManager(null, CookiePolicy.ACCEPT_ALL) })
            .build()
    }

    companion object {
        // Past this many bytes the body is truncated.
        const val MAX_BODY = 64 shl 20
        /**
         * Limits only connecting, while each request's timeoutMs bounds the wait for its response.
         */
        const val CONNECT_MS = 10_000L

        // Headers the JDK client refuses to set.
        private val RESTRICTED =
            setOf("connection", "content-length", "expect", "host", "upgrade")
    }
}
