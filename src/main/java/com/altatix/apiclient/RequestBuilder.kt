/*
 * Turns a stored request definition into an Outgoing value: it checks the method, fills variables
 * into headers, url and auth, builds the body bytes and passes the final url to Targets.require.
 * build is the entry point; it resolves path parameters first, then applies auth, then calls body,
 * which may call multipart and file. One mutable list of header pairs is handed down through these
 * steps. Because putIfMissing compares names case-insensitively and only adds absent ones,
 * hand-set headers beat auth headers, and both beat the body's Content-Type.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID

/**
 * Builds an outgoing request from its definition: url plus path parameters, enabled headers,
 * auth (`none` | `inherit` | `bearer` | `basic` | `apikey`) and one body kind (`none` |
 * `form` | `multipart` | `json` | `text`). A header defined by hand is
 * kept over the one auth or the body kind would add; a path parameter has to be filled, {name}
 * left in place is rejected. Multipart reads its files from the open folder and into memory.
 */
object RequestBuilder {

    /**
     * inherited is used only for the inherit auth kind, root only for multipart file fields; jar
     * is carried unchanged into the result.
     */
    fun build(
        request: ApiClientRequest,
        variables: Variables,
        inherited: RequestAuth?,
        root: Path?,
        allowed: Set<String>,
        environment: String?,
        jar: String,
    ): Outgoing {
        val method = request.method.trim().uppercase()
        // After trimming and uppercasing, " get " becomes GET, while an empty method or one such
        // as "GET1" is rejected with 422.
        if (method.isEmpty() || !method.all { it.isLetter() }) {
            throw ApiClientException(422, "${request.method} is not an HTTP method.")
        }
        // Disabled or blank-named headers are dropped before filling; the filled name is trimmed,
        // the value is not.
        val headers = request.headers
            .filter { it.enabled && it.name.isNotBlank() }
            .map { variables.fill(it.name).trim() to variables.fill(it.value) }
            .toMutableList()
        // Path parameters are resolved on the raw url first, so references kept in their values
        // are expanded by this same fill.
        var url = variables.fill(path(request))
        // An inherit kind with no inherited auth falls back to a default RequestAuth().
        val auth = if (request.auth.kind == "inherit") inherited ?: RequestAuth() else request.auth
        when (auth.kind) {
            "bearer" -> putIfMissing(headers, "Authorization", "Bearer ${variables.fill(auth.token)}")
            "basic" -> {
                val credential = "${variables.fill(auth.username)}:${variables.fill(auth.password)}"
                val encoded = Base64.getEncoder().encodeToString(credential.toByteArray(Charsets.UTF_8))
                putIfMissing(headers, "Authorization", "Basic $encoded")
            }
            "apikey" -> if (auth.key.isNotBlank()) {
                val name = variables.fill(auth.key)
                val value = variables.fill(auth.value)
                if (auth.place == "query") {
                    url += (if ('?' in url) "&" else "?") + "${encode(name)}=${encode(value)}"
                } else {
                    putIfMissing(headers, name, value)
                }
            }
            // "none": nothing to add.
        }
        // Runs after auth, so an existing Content-Type is kept by every body kind except
        // multipart.
        val body = body(request.body, variables, root, headers)
        // Spaces are encoded after filling because filled values may bring new ones.
        val uri = Targets.require(encodeSpaces(url), allowed, environment)
        // The timeout is clamped to 1 ms through 600000 ms, so 0 becomes 1.
        return Outgoing(
            method,
            uri,
            headers,
            body,
            request.timeoutMs.coerceIn(1L, 600_000L),
            request.followRedirects,
            jar,
        )
    }

    // {name} segments fill from the path parameters, value encoded unless it is only variables;
    // an unfilled one is an error.
    private fun path(request: ApiClientRequest): String {
        // With duplicate names, associate keeps the last value.
        val values = request.pathParams.associate { it.name.trim() to it.value }
        // The lookarounds skip doubled braces such as {{id}}, which are left untouched here.
        return PATH_PARAM.replace(request.url.trim()) { match ->
            val name = match.groupValues[1]
            // An empty value counts as unset.
            val value = values[name]?.takeIf { it.isNotEmpty() }
                ?: throw ApiClientException(422, "The path parameter {$name} has no value: set it under Params.")
            // A value made only of variable references stays raw so the later fill expands it
            // unencoded.
            if (Variables.onlyVariables(value)) value else encodeSegment(value)
        }
    }

    /**
     * Returns null for "none" and any unknown kind, leaving the request without a body.
     */
    private fun body(
        body: RequestBody,
        variables: Variables,
        root: Path?,
        headers: MutableList<Pair<String, String>>,
    ): ByteArray? = when (body.kind) {
        "form" -> {
            putIfMissing(headers, "Content-Type", "application/x-www-form-urlencoded")
            // A field "a b" with value "c" becomes "a%20b=c", joined to others with "&".
            body.fields
                .filter { it.enabled && it.name.isNotBlank() }
                .joinToString("&") { "${encode(variables.fill(it.name))}=${encode(variables.fill(it.value))}" }
                .toByteArray(Charsets.UTF_8)
        }
        "json" -> {
            putIfMissing(headers, "Content-Type", "application/json")
            variables.fill(body.text).toByteArray(Charsets.UTF_8)
        }
        "text" -> {
            val contentType = body.contentType?.takeIf { it.isNotBlank() } ?: "text/plain; charset=utf-8"
            putIfMissing(headers, "Content-Type", contentType)
            variables.fill(body.text).toByteArray(Charsets.UTF_8)
        }
        "multipart" -> multipart(body, variables, root, headers)
        else -> null
    }

    private fun multipart(
        body: RequestBody,
        variables: Variables,
        root: Path?,
        headers: MutableList<Pair<String, String>>,
    ): ByteArray {
        // The random suffix keeps the boundary from matching file content by chance.
        val boundary = "----requests" + UUID.randomUUID().toString().replace("-", "")
        // Any hand-set Content-Type is removed because the declared boundary must be the one used
        // below.
        headers.removeAll { it.first.equals("Content-Type", ignoreCase = true) }
        headers.add("Content-Type" to "multipart/form-data; boundary=$boundary")
        val out = ByteArrayOutputStream()
        // Every multipart line ends in CRLF, as the multipart format requires.
        fun line(text: String) = out.write("$text\r\n".toByteArray(Charsets.UTF_8))
        for (field in body.fields.filter { it.enabled && it.name.isNotBlank() }) {
            // Quotes become %22 so a name cannot close the quoted parameter early.
            val name = variables.fill(field.name).replace("\"", "%22")
            line("--$boundary")
            if (field.file) {
                val file = file(root, variables.fill(field.value))
                line("Content-Disposition: form-data; name=\"$name\"; filename=\"${file.fileName.toString().replace("\"", "%22")}\"")
                // probeContentType may return null; then the generic binary type is sent.
                line("Content-Type: ${Files.probeContentType(file) ?: "application/octet-stream"}")
                line("")
                // The whole file is read into memory, up to MAX_FILE.
                out.write(Files.readAllBytes(file))
                line("")
            } else {
                line("Content-Disposition: form-data; name=\"$name\"")
                line("")
                line(variables.fill(field.value))
            }
        }
        line("--$boundary--")
        return out.toByteArray()
    }

    // A multipart file of the open folder; it must stay inside the folder, links included.
    private fun file(root: Path?, path: String): Path {
        if (root == null) throw ApiClientException(422, "Open a folder to send its files.")
        // Resolving the root's links first makes the startsWith checks compare real paths.
        val folder = root.toRealPath()
        // Leading slashes are stripped so "/a.txt" resolves inside the folder; an invalid path
        // string yields null and is rejected below.
        val candidate = runCatching { folder.resolve(path.trimStart('/')).normalize() }.getOrNull()
        if (candidate == null || !candidate.startsWith(folder) || !Files.isRegularFile(candidate)) {
            throw ApiClientException(422, "$path is not a file of the open folder.")
        }
        // A link inside the folder that points elsewhere passes the normalized check, so the real
        // target is checked again.
        if (!candidate.toRealPath().startsWith(folder)) {
            throw ApiClientException(422, "$path leads outside the open folder.")
        }
        if (Files.size(candidate) > MAX_FILE) {
            throw ApiClientException(422, "$path is larger than 100 MB.")
        }
        return candidate
    }

    /**
     * Names compare case-insensitively, so "content-type" blocks "Content-Type".
     */
    private fun putIfMissing(list: MutableList<Pair<String, String>>, name: String, value: String) {
        if (list.none { it.first.equals(name, ignoreCase = true) }) list += name to value
    }

    // A path segment is route text: encoded whole, variable references pass untouched.
    private fun encodeSegment(text: String): String {
        // split gives one more part than there are matches, so names.getOrNull returns null for
        // the last part.
        val parts = Variables.NAME.split(text)
        val names = Variables.NAME.findAll(text).map { it.value }.toList()
        return parts.mapIndexed { index, part -> encode(part) + (names.getOrNull(index) ?: "") }.joinToString("")
    }

    /**
     * URLEncoder writes spaces as "+", which is turned into "%20" for both query and path text.
     */
    private fun encode(text: String): String =
        URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")

    private fun encodeSpaces(url: String): String = url.replace(" ", "%20")

    /**
     * A name starts with a letter or underscore and may then hold letters, digits, "_", "." or
     * "-".
     */
    private val PATH_PARAM = Regex("""(?<!\{)\{([A-Za-z_][A-Za-z0-9_.-]*)\}(?!\})""")
    /**
     * 100 MiB, that is 104857600 bytes.
     */
    const val MAX_FILE = 100L * 1024 * 1024
}
