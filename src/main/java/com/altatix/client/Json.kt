package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The JSON mapper of the client: Kotlin data classes in and out, a missing field taking its default. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder().build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
