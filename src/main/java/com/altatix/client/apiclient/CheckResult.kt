package com.altatix.client.apiclient

/** What one check gave. */
data class CheckResult(val check: RequestCheck, val passed: Boolean, val message: String)
