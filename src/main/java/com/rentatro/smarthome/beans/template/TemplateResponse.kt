/*
 * Top-level response: a status string and the wrapped template data.
 */
package com.rentatro.smarthome.beans.template

data class TemplateResponse(
        val status: String,
        val data: TemplateWrap
)
