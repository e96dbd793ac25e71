package com.altatix.client.apiclient

/** One request of a run, for one data row ([iteration] is the row's index). */
data class RunStep(val name: String, val iteration: Int, val passed: Boolean, val response: ApiClientResponse)
