/*
 * The callback that TextLengthFilter fires when input would go past its length limit.
 */
package com.rentatro.smarthome.project

interface TextLengthListener {

    fun onTextLengthOutOfLimit()
}
