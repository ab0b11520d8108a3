/*
 * Represents a device API outcome as a success value or a failure.
 */
package com.dalnelin.android

sealed class DeviceApiResult<out T> {
    data class Success<T>(val value: T) : DeviceApiResult<T>()
    /**
     * Failure extends DeviceApiResult<Nothing>, so it fits any result type.
     */
    data class Failure(
        val message: String,
        val statusCode: Int? = null,
        val clearSession: Boolean = false,
        val stopProxyRuntime: Boolean = false
    ) : DeviceApiResult<Nothing>()
}
