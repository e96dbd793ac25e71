/*
 * Bundles one request's wire settings, timeout, redirect choice and cookie jar name.
 */
package com.altatix.apiclient

import java.net.URI

public class Outgoing(
  val method: String,
  val uri: URI,
  val headers: List<Pair<String, String>>,
  val body: ByteArray?,
  val timeoutMs: Long,
  val followRedirects: Boolean,
  val jar: String,
)
