/*
 * A device template: model, factory, type and its property definitions.
 */
package com.rentatro.smarthome.beans.template

data class Template(
        val id: String,
        val model: String,
        val factory: String,
        val properties: List<Property>? = ArrayList(),
        val type: String
) {
}
