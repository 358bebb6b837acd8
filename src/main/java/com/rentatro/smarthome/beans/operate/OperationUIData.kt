/*
 * Wraps a required, non-null list of operation records.
 */
package com.rentatro.smarthome.beans.operate

data class OperationUIData(val operations: List<OperationUI>) {
}
