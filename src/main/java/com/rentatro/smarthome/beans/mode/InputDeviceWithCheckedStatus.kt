/*
 * Pairs one ModeInput device with a mutable checked flag, as a Serializable value.
 */
package com.rentatro.smarthome.beans.mode

import java.io.Serializable

data class InputDeviceWithCheckedStatus(
    var checked:Boolean,
    var device:ModeInput):Serializable
