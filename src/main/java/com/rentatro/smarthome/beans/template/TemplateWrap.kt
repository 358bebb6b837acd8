/*
 * Nests TemplateData under res, between TemplateResponse.data and the lists.
 */
package com.rentatro.smarthome.beans.template

data class TemplateWrap(
        val res: TemplateData
)
