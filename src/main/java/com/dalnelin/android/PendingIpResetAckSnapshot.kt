/*
 * Immutable value of a command ID with a nullable success flag and message, usable from other
 * files.
 */
package com.dalnelin.android

data class PendingIpResetAckSnapshot(
    val commandId: String,
    val success: Boolean?,
    val message: String?
)
