package com.altatix.client.apiclient

/** A variable of an environment; [latest] is the value a response last gave it. */
data class EnvironmentVariable(
    val name: String = "",
    val value: String = "",
    val secret: Boolean = false,
    val set: Boolean = false,
    val latest: String? = null,
)
