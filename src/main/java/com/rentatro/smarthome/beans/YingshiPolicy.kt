/*
 * Wraps a nullable array of statements, which is null by default.
 */
package com.rentatro.smarthome.beans

data class YingshiPolicy(

    var Statement: Array<YingshiStatement>? = null

)
