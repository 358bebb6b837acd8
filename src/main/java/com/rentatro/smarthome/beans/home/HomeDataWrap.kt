/*
 * Wraps a single HomeData in res, which may be null.
 */
package com.rentatro.smarthome.beans.home

data class HomeDataWrap(val res: HomeData? = null)
