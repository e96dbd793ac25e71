package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.EnvironmentVariable
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth
import com.altatix.client.apiclient.RequestBody
import java.util.UUID
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Postman collection v2.0 and v2.1 and environments as [PostmanImport], and back again.
 *
 * Method, url, headers, raw, graphql, form and multipart bodies, and basic,
 * bearer, and apikey auth come over. Scripts, file bodies and other auth are
 * set aside as notes.
 */
object Postman {

  private val factory = Json.mapper.nodeFactory

  /**
   * Reads a collection, an environment, or an export holding several of each.
   */
  fun read(text: String): PostmanImport {
    val root =
      try {
        Json.mapper.readTree(text)
      } catch (e: Exception) {
        // Only the first line of the parser's message is shown.
        throw ApiClientException(422, "That is not JSON: ${e.message?.lineSequence()?.firstOrNull()}")
      }

    return when {
      // A collection is checked first, so a node holding both info/item and name/values is read as
      // a collection.
      root.has("info") && root.has("item") -> collection(root)
      root.has("values") && root.has("name") -> PostmanImport(name = root.text("name"), environments = listOf(environment(root)))
      root.has("collections") || root.has("environments") -> {
        // From a multi-collection export, the requests, variables and notes of every collection
        // are joined, but the name and auth come from the first collection only.
        val collections = root["collections"].items().map { collection(it) }
        val environments = root["environments"].items().map { environment(it) }
        PostmanImport(
          name = collections.firstOrNull()?.name ?: "Postman",
          requests = collections.flatMap { it.requests },
          variables = collections.flatMap { it.variables },
          auth = collections.firstOrNull()?.auth ?: RequestAuth(),
          environments = environments,
          notes = collections.flatMap { it.notes },
        )
      }
      else -> throw ApiClientException(
        422,
        "That is not a Postman collection (v2.0 or v2.1) or environment: it has neither info and item, nor name and values.",
      )
    }
  }

  private fun collection(root: JsonNode): PostmanImport {
    val notes = mutableListOf<String>()
    val requests = mutableListOf<ApiClientRequest>()

    fun walk(items: JsonNode?, folder: String, inherited: RequestAuth) {
      for (item in items ?: return) {
        val name = item.text("name")
        when {
          // A folder: its items sit one folder deeper, and take its auth when it has one.
          item.has("item") -> walk(item["item"], if (folder.isEmpty()) name else "$folder/$name", item["auth"]?.let { auth(it, notes) } ?: inherited)
          item.has("request") -> requests += request(item, folder, notes, inherited)
        }
      }
    }
    walk(root["item"], "", RequestAuth("inherit"))

    val variables = root["variable"].items().map {
      NameValue(it.text("key"), it.text("value"), it.bool("disabled").not())
    }

    // A collection's auth of an unknown type leaves a note and no auth.
    val auth = root["auth"]?.let { auth(it, notes) } ?: RequestAuth()

    if (root["event"].hasScripts()) {
      notes += "The collection's scripts did not come over; write its checks as checks."
    }
    // A blank or missing collection name falls back to a fixed one.
    return PostmanImport(root["info"]?.text("name")?.ifBlank { null } ?: "Postman collection", requests, variables, auth, notes = notes)
  }

  private fun request(item: JsonNode, folder: String, notes: MutableList<String>, inherited: RequestAuth): ApiClientRequest {
    val name = item.text("name")
    val request = item["request"]

    // A request can be a bare url, which is sending GET to it.
    if (request.isString) {
      val (url, params) = url(request)
      return ApiClientRequest(id = UUID.randomUUID().toString(), name = name, method = "GET", url = url, pathParams = params, folder = folder, auth = inherited)
    }

    val headers = request["header"].items().map {
      NameValue(it.text("key"), it.text("value"), it.bool("disabled").not())
    }
    val (url, pathParams) = url(request["url"])
    val body = request["body"]?.let { body(it, notes, name) } ?: RequestBody()
    // A request without its own auth takes its folder's, or else inherits the collection's, while a
    // collection without one has none.
    val auth = request["auth"]?.let { auth(it, notes) } ?: inherited

    if (item["event"].hasScripts()) notes += "$name's scripts did not come over."

    return ApiClientRequest(
      id = UUID.randomUUID().toString(),
      name = name,
      method = request.text("method").ifBlank { "GET" }.uppercase(),
      url = url,
      pathParams = pathParams,
      headers = headers,
      body = body,
      auth = auth,
      folder = folder,
    )
  }

  /**
   * Postman writes path variables as `:id`; they come out as `{id}`, with
   * their values taken from the url's variable list.
   */
  private fun url(url: JsonNode?): Pair<String, List<NameValue>> {
    if (url == null) return "" to emptyList()
    if (url.isString) return pathParams(url.asString(), emptyMap())

    val raw =
      url.text("raw").ifBlank {
        // Without raw, put the url together from its parts.
        val host = url["host"]?.let { if (it.isArray) it.items().joinToString(".") { h -> h.asString() } else it.asString() }.orEmpty()
        val path = url["path"]?.let { if (it.isArray) it.items().joinToString("/") { p -> p.asString() } else it.asString() }.orEmpty()
        val protocol = url.text("protocol").let { if (it.isEmpty()) "" else "$it://" }
        val port = url.text("port").let { if (it.isEmpty()) "" else ":$it" }
        val query = url["query"].items().filter { !it.bool("disabled") }.joinToString("&") { "${it.text("key")}=${it.text("value")}" }
        "$protocol$host$port/${path.trimStart('/')}${if (query.isEmpty()) "" else "?$query"}"
      }

    // The values of the path variables are in the url's variable list.
    val given = url["variable"].items().associate { it.text("key") to it.text("value") }
    return pathParams(raw, given)
  }

  /** Postman's `:id` path variables, read into `{id}`. */
  private val POSTMAN_PATH_VARIABLE = Regex("""(?<=/):([A-Za-z_][A-Za-z0-9_]*)(?=/|\?|#|$)""")

  /** Ours is `{id}`, written back to Postman as `:id`. */
  private val OUR_PATH_PARAM = Regex("""(?<!\{)\{([A-Za-z_][A-Za-z0-9_.-]*)\}(?!\})""")

  private fun pathParams(url: String, given: Map<String, String>): Pair<String, List<NameValue>> {
    val found = mutableListOf<String>()
    val cleaned = POSTMAN_PATH_VARIABLE.replace(url) { match ->
      val name = match.groupValues[1]
      found += name
      "{$name}"
    }
    // A name used twice gives one parameter. A name with no given value gets "".
    return cleaned to found.distinct().map { NameValue(it, given[it].orEmpty()) }
  }

  private fun body(body: JsonNode, notes: MutableList<String>, requestName: String): RequestBody =
    when (body.text("mode")) {
      "raw" -> {
        // The language is what says whether this is JSON, and a raw body that
        // declares another language is left as text even when it happens to parse.
        val language = body["options"]?.get("raw")?.text("language").orEmpty()
        val raw = body.text("raw")
        when {
          // With no language given, a raw body starting with { or [ counts as JSON. With any other
          // language it stays text.
          language == "json" || (language.isEmpty() && raw.trimStart().let { it.startsWith("{") || it.startsWith("[") }) -> RequestBody("json", raw)
          else -> RequestBody("text", raw, contentType = when (language) { "xml" -> "application/xml"; "html" -> "text/html"; "javascript" -> "application/javascript"; else -> null })
        }
      }
      "urlencoded" -> RequestBody("form", fields = body["urlencoded"].items().map { NameValue(it.text("key"), it.text("value"), it.bool("disabled").not()) })
      "formdata" -> RequestBody("multipart", fields = body["formdata"].items().map { field ->
        val file = field.text("type") == "file"
        // For a file field the value is its src, and only the first entry of an array src is used.
        NameValue(field.text("key"), if (file) field["src"]?.let { if (it.isArray) it.items().firstOrNull()?.asString() else it.asString() }.orEmpty() else field.text("value"), field.bool("disabled").not(), file)
      })
      "graphql" -> {
        // Postman has the query and its variables apart; here they go
        // together into one JSON body.
        val graphql = body["graphql"]
        val payload = factory.objectNode().put("query", graphql?.text("query").orEmpty())
        // Blank or unparsable variables are dropped, and the query is still kept.
        graphql?.text("variables")?.takeIf { it.isNotBlank() }
          ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
          ?.let { payload.set("variables", it) }
        RequestBody("json", Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload))
      }
      // A file as the whole body has nothing to become; it is noted instead.
      "file" -> RequestBody().also { notes += "$requestName sends a file as its whole body, which did not come over." }
      else -> RequestBody()
    }

  private fun auth(auth: JsonNode, notes: MutableList<String>): RequestAuth =
    when (auth.text("type")) {
      "basic" -> RequestAuth("basic", username = authValue(auth, "basic", "username"), password = authValue(auth, "basic", "password"))
      "bearer" -> RequestAuth("bearer", token = authValue(auth, "bearer", "token"))
      "apikey" -> RequestAuth(
        "apikey",
        key = authValue(auth, "apikey", "key"),
        value = authValue(auth, "apikey", "value"),
        place = if (authValue(auth, "apikey", "in") == "query") "query" else "header",
      )
      "" , "noauth" -> RequestAuth()
      else -> RequestAuth().also { notes += "Auth of type ${auth.text("type")} did not come over; set it again." }
    }

  private fun environment(root: JsonNode) =
    ApiEnvironment(
      name = root.text("name"),
      variables = root["values"].items()
        .filter { !it.has("enabled") || it.bool("enabled") }
        .map { EnvironmentVariable(it.text("key"), it.text("value"), secret = it.text("type") == "secret") },
    )

  // -- writing ---------------------------------------------------------------

  /** The schema the written collections declare. */
  const val SCHEMA = "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"

  fun write(name: String, requests: List<ApiClientRequest>, variables: List<NameValue>, auth: RequestAuth): String {
    val root = factory.objectNode()
    // The id is derived from the name, so the same name gives the same id.
    root.putObject("info").put("name", name).put("schema", SCHEMA).put("_postman_id", UUID.nameUUIDFromBytes(name.toByteArray()).toString())
    val items = root.putArray("item")
    val folders = mutableMapOf("" to items)

    // Rebuild the folders the requests sit in, outermost first, so a request
    // reaches the array of the folder it came from.
    fun folderArray(path: String): ArrayNode =
      folders.getOrPut(path) {
        // With no slash the parent is "", the root array put in the map first. So "a/b" makes "a"
        // and then "b" inside it, and a later "a/c" reuses "a".
        val parent = folderArray(path.substringBeforeLast('/', ""))
        parent.addObject().put("name", path.substringAfterLast('/')).putArray("item")
      }

    // Trimming slashes sends "/a/b/" and "a/b" to the same folder, and an empty folder to the top
    // level.
    for (request in requests) folderArray(request.folder.trim('/')).add(item(request))

    if (variables.isNotEmpty()) {
      val values = root.putArray("variable")
      for (variable in variables) values.addObject().put("key", variable.name).put("value", variable.value).also { if (!variable.enabled) it.put("disabled", true) }
    }
    auth(auth)?.let { root.set("auth", it) }

    return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n"
  }

  private fun item(request: ApiClientRequest): ObjectNode {
    // An unnamed request is named by its method and url.
    val item = factory.objectNode().put("name", request.name.ifBlank { "${request.method} ${request.url}" })
    val r = item.putObject("request").put("method", request.method)

    val headers = r.putArray("header")
    for (header in request.headers) headers.addObject().put("key", header.name).put("value", header.value).also { if (!header.enabled) it.put("disabled", true) }

    val url = r.putObject("url").put("raw", request.url.replace(OUR_PATH_PARAM, ":$1"))
    if (request.pathParams.isNotEmpty()) {
      val vars = url.putArray("variable")
      for (param in request.pathParams) vars.addObject().put("key", param.name).put("value", param.value)
    }

    // Body kinds other than these four write no body.
    when (request.body.kind) {
      "json" -> r.putObject("body").put("mode", "raw").put("raw", request.body.text)
        .putObject("options").putObject("raw").put("language", "json")
      "text" -> r.putObject("body").put("mode", "raw").put("raw", request.body.text)
      "form" -> {
        val rows = r.putObject("body").put("mode", "urlencoded").putArray("urlencoded")
        for (field in request.body.fields) rows.addObject().put("key", field.name).put("value", field.value).also { if (!field.enabled) it.put("disabled", true) }
      }
      "multipart" -> {
        val rows = r.putObject("body").put("mode", "formdata").putArray("formdata")
        for (field in request.body.fields) rows.addObject().put("key", field.name).also {
          if (field.file) it.put("type", "file").put("src", field.value) else it.put("type", "text").put("value", field.value)
          if (!field.enabled) it.put("disabled", true)
        }
      }
    }

    // Only "inherit" writes no auth, leaving Postman to inherit. A kind that cannot be written,
    // none included, becomes noauth so the collection's auth does not apply to it.
    if (request.auth.kind != "inherit") auth(request.auth)?.let { r.set("auth", it) } ?: r.putObject("auth").put("type", "noauth")
    return item
  }

  private fun auth(auth: RequestAuth): ObjectNode? =
    when (auth.kind) {
      "basic" -> authPairs("basic", "username" to auth.username, "password" to auth.password)
      "bearer" -> authPairs("bearer", "token" to auth.token)
      "apikey" -> authPairs("apikey", "key" to auth.key, "value" to auth.value, "in" to auth.place)
      else -> null
    }

  fun write(environment: ApiEnvironment): String {
    val root = factory.objectNode().put("name", environment.name).put("_postman_variable_scope", "environment")
    val values = root.putArray("values")
    for (variable in environment.variables) {
      // A secret is exported without its value.
      values.addObject()
        .put("key", variable.name)
        .put("value", if (variable.secret) "" else variable.value)
        .put("type", if (variable.secret) "secret" else "default")
        .put("enabled", true)
    }
    return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n"
  }

  // -- helpers ---------------------------------------------------------------

  private fun authPairs(type: String, vararg values: Pair<String, String?>): ObjectNode {
    val node = factory.objectNode().put("type", type)
    val arr = node.putArray(type)
    for ((k, v) in values) arr.addObject().put("key", k).put("value", v).put("type", "string")
    return node
  }

  private fun authValue(auth: JsonNode, type: String, key: String): String {
    val section = auth[type] ?: return ""
    // The section is either a list of key/value pairs or an object.
    return if (section.isArray) section.items().firstOrNull { it.text("key") == key }?.text("value").orEmpty()
    else section.text(key)
  }

  /**
   * Only an event whose script.exec has at least one line counts. An empty exec is ignored.
   */
  private fun JsonNode?.hasScripts(): Boolean =
    this != null && any { it["script"]?.get("exec")?.size()?.let { size -> size > 0 } == true }

  /**
   * A missing flag is false, so a row without disabled is enabled.
   */
  private fun JsonNode.bool(name: String): Boolean = get(name)?.asBoolean() == true

  /**
   * A missing or JSON null field reads as "", and a non-string one as its JSON text, so a numeric
   * value 8080 comes back as "8080".
   */
  private fun JsonNode.text(name: String): String = get(name)?.takeIf { !it.isNull }?.let { if (it.isString) it.asString() else it.toString() }.orEmpty()

  /**
   * A missing, null or non-array node gives an empty list, so absent lists just yield nothing.
   */
  private fun JsonNode?.items(): List<JsonNode> = if (this != null && isArray) toList() else emptyList()
}
