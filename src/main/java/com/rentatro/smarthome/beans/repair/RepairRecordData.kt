/*
 * Wraps a list of repair records under the field name services.
 */
package com.rentatro.smarthome.beans.repair

data class RepairRecordData(val services: List<RepairRecord>)
