/*
 * Carries the text a user sends back to a waiting task.
 */
package org.jetbrains.a2ux.api

data class InputResponse(val text: String)
