// Stand-in for the outside module com.altatix.client (Json): a Jackson 3 mapper with the Kotlin module.
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
