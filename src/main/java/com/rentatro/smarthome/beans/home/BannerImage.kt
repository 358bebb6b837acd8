/*
 * Wraps one Int image resource for a banner, without parceling support.
 */
package com.rentatro.smarthome.beans.home

data class BannerImage(val imageRes: Int) {

}
