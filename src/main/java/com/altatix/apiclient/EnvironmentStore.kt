package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiEnvironments
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.response.FileTextResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.fasterxml.jackson.annotation.JsonInclude
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the environments of an API client in [FILE], with secret values and values
 * taken from responses held in memory only.
 *
 * Without a file there is a single "local" environment, built from [localBaseUrl].
 */
class EnvironmentStore(
    private val writer: CodeWriter,
    private val localBaseUrl: suspend () -> String? = { null },
) {

    /** A secret's value, by root, environment and variable — in memory, never in the file. */
    private val secrets = ConcurrentHashMap<String, String>()

    /** Values taken from responses, by root, environment and variable. */
    private val current = ConcurrentHashMap<String, String>()

    /**
     * The environments in [FILE], or only the local one when there is no file.
     */
    suspend fun list(root: String): ApiEnvironments {
        // No file: only the local environment is listed, and the empty path shows there is no
        // file.
        val kept = read()
            ?: return ApiEnvironments(listOf(shown(root, local())), "")

        val environments = kept.environments.map { shown(root, it) }
        return ApiEnvironments(environments, FILE)
    }

    /**
     * Rewrites the whole file to [environments].
     *
     * Names are trimmed and must be present and unique. A secret's value goes in memory,
     * not in [FILE]. The file is only written when its text changes.
     */
    suspend fun save(root: String, environments: List<ApiEnvironment>): ApiEnvironments {
        val names = environments.map { it.name.trim() }
        if (names.any { it.isEmpty() }) {
            throw ApiClientException(422, "Every environment needs a name.")
        }

        // Checked after trimming, so "dev" and " dev" count as the same name.
        val duplicate = names.groupBy { it }.filter { it.value.size > 1 }.keys.firstOrNull()
        if (duplicate != null) {
            throw ApiClientException(422, "There are two environments named $duplicate.")
        }

        val kept = environments.map { environment ->
            val environmentName = environment.name.trim()
            val variables = environment.variables
                .filter { it.name.isNotBlank() }
                .map { variable ->
                    if (variable.secret) {
                        // An empty value keeps the secret already in memory, so saving without
                        // retyping it doesn't erase it.
                        if (variable.value.isNotEmpty()) {
                            secrets[key(root, environmentName, variable.name.trim())] = variable.value
                        }
                        KeptVariable(name = variable.name.trim(), secret = true)
                    } else {
                        KeptVariable(name = variable.name.trim(), value = variable.value)
                    }
                }
            KeptEnvironment(environmentName, variables)
        }

        val text = Json.mapper.writerWithDefaultPrettyPrinter()
            .writeValueAsString(KeptEnvironments(kept)) + "\n"
        // Only a missing file counts as no file, and the next step creates it; other failures are
        // passed on.
        val existing = stored()
        try {
            when {
                existing == null -> writer.create(FILE, text, Author.USER)
                // Saves against the version just read; identical text writes nothing.
                existing.text != text -> writer.save(FILE, text, existing.version)
            }
        } catch (error: CodeWriterException) {
            throw ApiClientException(error.status, "Couldn't save the environments: ${error.message}")
        }

        return list(root)
    }

    /**
     * The values of an environment, and which of its names a request should never show.
     *
     * Null names no environment: nothing is applied. The second set is what may not be
     * shown: secret variables, and any name that looks like a secret.
     */
    suspend fun values(root: String, environment: String?): Pair<Map<String, String>, Set<String>> {
        val name = environment ?: return emptyMap<String, String>() to emptySet<String>()

        // Without a file, only the local environment can be chosen.
        val kept = read() ?: KeptEnvironments(listOf(local()))

        val inFile = kept.environments.firstOrNull { it.name == name }
            ?: throw ApiClientException(404, "There is no environment named $name.")

        val values = mutableMapOf<String, String>()
        val confidential = mutableSetOf<String>()
        for (variable in inFile.variables) {
            if (variable.secret) {
                confidential += variable.name
                // A secret with nothing in memory is left out of the values but is still hidden.
                secrets[key(root, name, variable.name)]?.let { values[variable.name] = it }
            } else {
                values[variable.name] = variable.value
            }
        }

        // Values taken from responses override the file's.
        val fromResponses = taken(root, name)
        // Taken values also replace secrets from memory.
        values.putAll(fromResponses)

        // Names that look like secrets are hidden too, wherever they came from.
        confidential += (inFile.variables.map { it.name } + fromResponses.keys).filter { Secrets.isSecretName(it) }
        return values to confidential
    }

    /**
     * Remembers values taken from a response for this environment, in memory only.
     */
    fun take(root: String, environment: String?, values: Map<String, String>) {
        for ((name, value) in values) {
            current[key(root, environment ?: NONE, name)] = value
        }
    }

    /** Forgets everything taken for this environment. */
    fun clearTaken(root: String, environment: String?) {
        val prefix = key(root, environment ?: NONE, "")
        current.keys.removeIf { it.startsWith(prefix) }
    }

    /** The values taken from responses for this environment, by variable name. */
    fun taken(root: String, environment: String?): Map<String, String> {
        val prefix = key(root, environment ?: NONE, "")
        return current.filterKeys { it.startsWith(prefix) }
            .mapKeys { it.key.removePrefix(prefix) }
    }

    private fun shown(root: String, environment: KeptEnvironment): ApiEnvironment {
        val fromResponses = taken(root, environment.name)
        val variables = environment.variables.map { variable ->
            val value = if (variable.secret) "" else variable.value
            val set = if (variable.secret) {
                secrets.containsKey(key(root, environment.name, variable.name))
            } else variable.value.isNotEmpty()

            // The value a response last gave it, hidden where it is a secret.
            val latest = fromResponses[variable.name]?.let { hidden(variable.name, variable.secret, it) }
            EnvironmentVariable(variable.name, value, variable.secret, set, latest)
        }
        // Values a response gave that this environment has no variable for.
        val added = fromResponses
            .filterKeys { name -> environment.variables.none { it.name == name } }
            .map { (name, value) ->
                EnvironmentVariable(name, set = true, latest = hidden(name, false, value))
            }
        return ApiEnvironment(environment.name, variables + added)
    }

    private suspend fun local(): KeptEnvironment = KeptEnvironment(
        name = LOCAL,
        variables = listOfNotNull(localBaseUrl()?.let { KeptVariable(BASE_URL, it) }),
    )

    private suspend fun read(): KeptEnvironments? {
        val stored = stored() ?: return null
        return try {
            Json.mapper.readValue(stored.text, KeptEnvironments::class.java)
        } catch (error: Exception) {
            throw ApiClientException(
                422,
                "$FILE is not environments as this app writes them: ${error.message?.lineSequence()?.firstOrNull()}",
            )
        }
    }

    /** The file's text and version, or null when there is no file. */
    private fun stored(): FileTextResponse? = try {
        writer.read(FILE)
    } catch (error: CodeWriterException) {
        // A missing file is not an error; any other status is passed on.
        if (error.status == 404) null
        else throw ApiClientException(error.status, "Couldn't read $FILE: ${error.message}")
    }

    /** Key of one variable of one environment under one root. */
    private fun key(root: String, environment: String, name: String) = "$root\u0000$environment\u0000$name"

    private fun hidden(name: String, secret: Boolean, value: String): String =
        if (secret || Secrets.isSecretName(name)) HIDDEN else value

    /** The file's contents, as this app writes them. */
    data class KeptEnvironments(val environments: List<KeptEnvironment> = emptyList())

    data class KeptEnvironment(val name: String, val variables: List<KeptVariable> = emptyList())

    /** A secret's value is never here — only that there is one and that it is a secret. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    data class KeptVariable(
        val name: String,
        val value: String = "",
        val secret: Boolean = false,
    )

    companion object {
        const val FILE = "api/requests/environments.json"
        const val LOCAL = "local"
        /**
         * Stands for a null environment in the keys of taken values.
         */
        private const val NONE = "\u0001none"
    }
}

private const val BASE_URL = "baseUrl"
private const val HIDDEN = "•••"
