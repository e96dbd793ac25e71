package com.altatix.apiclient

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

/**
 * A set of variable values, in the order they are applied.
 *
 * Earlier layers win.
 */
class Variables(
    private val layers: List<Map<String, String>>,
    private val secrets: Set<String> = emptySet(),
    private val where: String = "the environment"
) {
    /** Every variable name available to a request. */
    val names: Set<String> get() = layers.flatMapTo(sortedSetOf()) { it.keys }

    /** The value a name holds, or null when nothing sets it. */
    fun value(name: String): String? = layers.firstNotNullOfOrNull { it[name] }

    /** These values, ahead of the existing ones. */
    fun over(vararg nearer: Map<String, String>) =
        Variables(
            layers = nearer.toList() + layers,
            secrets = secrets + nearer.flatMap { it.keys }.filter(Secrets::isSecretName),
            where = where,
        )

    /** Every value that must be hidden wherever a request or response is shown. */
    val secretValues: List<String>
        get() = secrets
            .mapNotNull(::value)
            .filter { it.length >= MIN_SECRET }
            .distinct()
            .sortedByDescending { it.length }

    /** [text] with every variable replaced; a name with no value is an error, not a blank. */
    fun fill(text: String): String =
        NAME.replace(text) { m ->
            val name = m.groupValues[1].trim()
            // Dynamic names win and are evaluated per match, so two {{$guid}} in one text get two
            // different UUIDs.
            dynamic(name) ?: this.value(name) ?: throw ApiClientException(422, unknown(name))
        }

    /** The variables [text] needs but nothing sets, so they can be named before asking. */
    fun missing(text: String): List<String> =
        NAME.findAll(text)
            .map { it.groupValues[1].trim() }
            .filter { dynamic(it) == null && this.value(it) == null }
            .distinct()
            .toList()

    /** [text] with every secret value shown as a placeholder. */
    fun hide(text: String): String =
        secretValues.fold(text) { result, secret -> result.replace(secret, HIDDEN) }

    /**
     * The dynamic Postman-style values. These take precedence over a set variable with the same name.
     */
    private fun dynamic(name: String): String? =
        when (name) {
            "\$guid", "\$randomUUID", "\$uuid" -> UUID.randomUUID().toString()
            "\$timestamp" -> (System.currentTimeMillis() / 1_000).toString()
            "\$isoTimestamp" -> Instant.now().toString()
            "\$randomInt" -> ThreadLocalRandom.current().nextInt(0, 1_000).toString()
            "\$randomEmail" -> "user${ThreadLocalRandom.current().nextInt(100_000, 999_999)}@example.com"
            else -> null
        }

    /**
     * Message for the 422 in fill, reached only when neither a dynamic value nor any layer
     * supplies the name.
     */
    private fun unknown(name: String): String {
        // In environment local a missing baseUrl gets its own hint instead of the variable list.
        if (name == "baseUrl" && where == "environment local") {
            return "Choose Set base URL to use an address from the project or enter the local API address."
        }
        // Secret names are listed after the others; only names appear here, never any value.
        val visible = (names - secrets).sorted()
        val hidden = (names intersect secrets).sorted()
        // With no names at all, the elvis returns the shorter message that lists nothing.
        val known =
            (visible + hidden).takeIf { it.isNotEmpty() }
                ?.joinToString { "{{$it}}" }
                ?: return "{{$name}} has no value in $where. No variable is set: add $name to the environment, or take it from a response."
        return "{{$name}} has no value in $where. Set it in the environment, or take it from a response. Set: $known."
    }

    companion object {
        /**
         * hide swaps this in for each secret value, longest first, so a secret that contains a
         * shorter one is covered whole rather than partly left visible.
         */
        const val HIDDEN = "•••"

        /** A value has to be at least this long before it is hidden wherever text is shown. */
        private const val MIN_SECRET = 4

        /** A `{{name}}` as Postman writes it; the first group holds the name. */
        val NAME = Regex("""\{\{\s*([^{}\s][^{}]*?)\s*\}\}""")

        /** Whether [text] holds nothing but `{{...}}` variables and whitespace. */
        fun onlyVariables(text: String) = NAME.replace(text, "").isBlank()
    }
}
