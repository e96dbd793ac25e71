/*
 * A named environment holding its variables; both default to empty.
 */
package com.altatix.client.apiclient

data class ApiEnvironment(val name: String = "", val variables: List<EnvironmentVariable> = emptyList())
