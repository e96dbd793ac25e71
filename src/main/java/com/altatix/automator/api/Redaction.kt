package com.altatix.automator.api

/** Which names carry secrets, so their values are kept out of what is shown or shared. */
object Redaction {
    private val SECRET = Regex("authorization|cookie|token|passw(?:or)?d|secret|credential|session|api[-_]?key", RegexOption.IGNORE_CASE)

    fun isSecret(name: String): Boolean = SECRET.containsMatchIn(name)
}
