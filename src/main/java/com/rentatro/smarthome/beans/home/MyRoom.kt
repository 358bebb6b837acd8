/*
 * Holds an _id and a floorId, both non-null strings.
 */
package com.rentatro.smarthome.beans.home

data class MyRoom(val _id: String, val floorId: String)
