/*
 * Models the outcome of an account link: success, or failure with a message.
 */
package com.dalnelin.android

sealed class AccountLinkResult {
    object Success : AccountLinkResult()
    data class Failure(val message: String) : AccountLinkResult()
}
