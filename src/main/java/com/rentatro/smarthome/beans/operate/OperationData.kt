/*
 * Wraps the list of operations carried by an operate record response.
 */
package com.rentatro.smarthome.beans.operate

data class OperationData(
    val operations: List<Operation>
)
