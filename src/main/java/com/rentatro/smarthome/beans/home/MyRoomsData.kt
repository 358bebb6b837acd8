/*
 * Holds an optional MyRoomsRes under res, which defaults to null when omitted.
 */
package com.rentatro.smarthome.beans.home

data class MyRoomsData(val res: MyRoomsRes? = null)
