/*
 * Wraps a single repair order under the field name service.
 */
package com.rentatro.smarthome.beans.repair

data class RepairAddData(val service: RepairAdd)
