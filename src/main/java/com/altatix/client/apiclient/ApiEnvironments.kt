package com.altatix.client.apiclient

/** The environments, and the file they are kept in ("" when there is none). */
data class ApiEnvironments(val environments: List<ApiEnvironment>, val path: String)
