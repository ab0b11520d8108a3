/*
 * Immutable value holding a command ID with an optional success flag and message, visible only
 * inside this file.
 */
package com.dalnelin.android

private data class PendingIpResetAck(
    val commandId: String,
    val success: Boolean?,
    val message: String?
)
