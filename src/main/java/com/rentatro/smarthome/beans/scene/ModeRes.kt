/*
 * Holds a mutable list of modes, which is empty unless one is given.
 */
package com.rentatro.smarthome.beans.scene

data class ModeRes(val res: MutableList<Mode> = arrayListOf())
