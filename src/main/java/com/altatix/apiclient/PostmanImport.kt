/*
 * Gathers a named set of imported requests together with their variables, auth, environments and
 * notes.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth

/**
 * Every field except name has a default, and data class copy lets callers change one field at a
 * time.
 */
public data class PostmanImport(
  val name: String,
  val requests: List<ApiClientRequest> = emptyList(),
  val variables: List<NameValue> = emptyList(),
  val auth: RequestAuth = RequestAuth(),
  val environments: List<ApiEnvironment> = emptyList(),
  val notes: List<String> = emptyList(),
)
