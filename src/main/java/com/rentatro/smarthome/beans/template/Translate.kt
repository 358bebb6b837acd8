/*
 * Key with a numeric value, its zh_CN text and an optional disable list.
 */
package com.rentatro.smarthome.beans.template

data class Translate(
    val key: String,
    val value: Int,
    val zh_CN: String,
    val disable: List<String>? = null
)
