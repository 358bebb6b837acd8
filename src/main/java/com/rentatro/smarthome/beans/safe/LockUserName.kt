/*
 * Wraps a single required username string, which cannot be null.
 */
package com.rentatro.smarthome.beans.safe

data class LockUserName(
    val username: String
)
