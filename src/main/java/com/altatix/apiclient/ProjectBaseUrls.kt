/*
 * Turns a project's server setup files into local base URL suggestions, using only literal ports,
 * context paths and loopback URLs found in them. suggestions filters the file list by path and
 * name and reads each kept file. It sends JavaScript entry files to listeners, launchSettings.json
 * to an inline URL parse, and application config files to config. listeners and config pass a raw
 * port string to local, which builds a localhost URL or rejects it. Each file's results are
 * flattened into one list with duplicates removed.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import java.io.StringReader
import java.net.URI
import java.util.Properties
import java.util.concurrent.CancellationException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Infers local API origins from the project server files it has explicit literal evidence for. */
internal class ProjectBaseUrls(
  private val files: suspend () -> List<String>,
  private val read: suspend (String) -> String,
) {
  /**
   * Sorting makes the output follow path order. A path is skipped when any segment equals a
   * NON_RUNTIME entry, such as src/test/app.ts.
   */
  suspend fun suggestions(): List<BaseUrlSuggestion> =
    files().sorted().mapNotNull { path ->
      if (path.split('/').any(NON_RUNTIME::contains)) return@mapNotNull null
      val name = path.substringAfterLast('/')
      if (!CONFIG.matches(name) && !ENTRY.matches(name) && name != "launchSettings.json")
        return@mapNotNull null
      try {
        val text = read(path)
        when {
          ENTRY.matches(name) -> listeners(path, text)
          name == "launchSettings.json" ->
            Json.mapper
              .readTree(text)
              .path("profiles")
              .flatMap {
                it
                  .path("applicationUrl")
                  .asString("")
                  .split(';')
                  .mapNotNull { address ->
                    val uri = runCatching { URI(address.trim()) }.getOrNull()
                    uri
                      ?.takeIf {
                        // A URL carrying credentials, a query or a fragment is discarded, not
                        // stripped.
                        it.scheme in setOf("http", "https") &&
                          it.host != null &&
                          Targets.isLoopback(it.host) &&
                          it.userInfo == null &&
                          it.query == null &&
                          it.fragment == null
                      }
                      ?.toString()
                      ?.let { BaseUrlSuggestion(it, path) }
                  }
              }
          else -> listOfNotNull(config(name, text)?.let { BaseUrlSuggestion(it, path) })
        }
      } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is not mistaken for a malformed file.
        throw error
      } catch (_: Exception) {
        null // a malformed file contributes no suggestions
      }
    }.flatten().distinct()

  private fun listeners(path: String, text: String): List<BaseUrlSuggestion> {
    val lines = text.lines()
    // Collects every number assigned to each const name, so a name assigned twice is treated as
    // ambiguous.
    val constants =
      lines
        .mapNotNull { line ->
          PORT_CONSTANT.matchEntire(line)?.let { it.groupValues[1] to it.groupValues[2] }
        }.groupBy({ it.first }, { it.second })
    return lines.mapIndexedNotNull { index, line ->
      val value = LISTEN.find(line)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
      // A name with exactly one value resolves to it. Otherwise the raw text is kept, and an
      // unresolved name then fails the integer parse in local.
      val port = constants[value]?.singleOrNull() ?: value
      local(port, "", false)?.let { BaseUrlSuggestion(it, "$path:${index + 1}") }
    }
  }

  private fun config(name: String, text: String): String? {
    // YAML keys are walked segment by segment, and only scalar nodes count, so a section such as
    // server alone reads as absent.
    val value: (String) -> String? =
      if (name.endsWith(".properties")) {
        val properties = Properties()
        StringReader(text).use { properties.load(it) }
        properties::getProperty
      } else {
        val root = YAML.readTree(text) ?: return null
        { key: String ->
          key
            .split('.')
            .fold(root) { current: JsonNode, component: String -> current.path(component) }
            .takeIf { it.isValueNode }
            ?.asString()
        }
      }
    // The first present port key picks the prefix for the lookups below.
    val root =
      when {
        value("server.port") != null -> "server"
        value("micronaut.server.port") != null -> "micronaut.server"
        value("ktor.deployment.port") != null -> "ktor.deployment"
        else -> return null
      }
    val path = value("$root.servlet.context-path") ?: value("$root.context-path") ?: ""
    val port = value("$root.port") ?: ""
    val tls = value("$root.ssl.enabled").equals("true", ignoreCase = true)
    return local(port, path, tls)
  }

  private fun local(portValue: String, path: String, tls: Boolean): String? {
    val raw = DEFAULT.matchEntire(portValue)?.groupValues?.get(1) ?: portValue
    val port = raw.toIntOrNull() ?: return null
    if (port !in 1..65535 || !PATH.matches(path)) return null
    val scheme = if (tls) "https" else "http"
    val normalizedPath = path.trimEnd('/') // PATH permits a bare "/"
    return "$scheme://localhost:$port$normalizedPath"
  }

  private companion object {
    val YAML: YAMLMapper = YAMLMapper.builder().build()

    val NON_RUNTIME = setOf("test", "tests", "__tests__", "fixtures", "node_modules", "examples")
    val CONFIG = Regex("application(?:-(?:local|dev|development))?\\.(?:properties|ya?ml)")
    val ENTRY = Regex("(?:server|app|index|main)\\.(?:[cm]?[jt]s)")
    val PORT_CONSTANT =
      Regex(
        "\\s*const\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*" +
          "(?:process\\.env\\.\\w+\\s*(?:\\|\\||\\?\\?)\\s*)?(\\d+)\\s*;?\\s*",
      )
    val LISTEN =
      Regex(
        "^\\s*(?:await\\s+)?(?:app|server|fastify)\\.listen\\(\\s*" +
          "(?:process\\.env\\.\\w+\\s*(?:\\|\\||\\?\\?)\\s*)?" +
          "(\\d+|[A-Za-z_$][\\w$]*)\\s*[,)]",
      )
    val DEFAULT = Regex("\\$\\{[A-Za-z_][\\w.]*:(\\d+)}")
    val PATH = Regex("(?:/[A-Za-z0-9._~/-]*)?")
  }
}
