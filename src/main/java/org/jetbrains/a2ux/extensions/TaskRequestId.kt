/*
 * Wraps the id that outgoing messages use as both task id and context id.
 */
package org.jetbrains.a2ux.extensions

data class TaskRequestId(val id: String)
