/*
 * Pairs a status string with a data object that cannot be null.
 */
package com.rentatro.smarthome.beans

data class YingshiResponse(

    var status: String,

    var data: YingshiData

)
