package com.rentatro.smarthome.beans.home

/**
 * Holds an Int image resource; unlike the other beans, not Parcelable.
 */
data class BannerImage(private val imageRes: Int) {

    fun getImageRes(): Int { return imageRes }

}
