/*
 * Shared JSON mapper that handles Kotlin classes and, through the registered module, java.time
 * values.
 */
package org.jetbrains.a2ux.extensions

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

val jacksonMapper: ObjectMapper = jacksonObjectMapper().registerModule(JavaTimeModule())
