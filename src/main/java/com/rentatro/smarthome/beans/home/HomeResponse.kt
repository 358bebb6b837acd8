/*
 * Pairs a status string with a HomeDataWrap that holds the home data in res.
 */
package com.rentatro.smarthome.beans.home

data class HomeResponse(val status: String, val data: HomeDataWrap)
