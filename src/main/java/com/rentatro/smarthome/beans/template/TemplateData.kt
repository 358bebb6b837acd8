/*
 * Groups the templates and devices lists; either may be null.
 */
package com.rentatro.smarthome.beans.template

data class TemplateData(
        val templates: List<Template>?= ArrayList(),
        val devices: List<Device>?= ArrayList()
) {
}
