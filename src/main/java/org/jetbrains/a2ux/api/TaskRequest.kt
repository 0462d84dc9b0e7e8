/*
 * Carries the text of a new task for the agent.
 */
package org.jetbrains.a2ux.api

data class TaskRequest(val text: String)
