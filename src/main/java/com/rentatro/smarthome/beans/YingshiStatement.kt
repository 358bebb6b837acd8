/*
 * Holds a permission string, empty by default, and a nullable array of resource strings.
 */
package com.rentatro.smarthome.beans

data class YingshiStatement (

    var Permission: String? = "",

    var Resource: Array<String>? = null

)
