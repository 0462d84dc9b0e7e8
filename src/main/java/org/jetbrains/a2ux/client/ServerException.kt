/*
 * Exception subclass whose only payload is the message given to its constructor.
 */
package org.jetbrains.a2ux.client

class ServerException(message: String) : Exception(message)
