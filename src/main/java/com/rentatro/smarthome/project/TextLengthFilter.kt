/*
 * An InputFilter that keeps text, as measured by Util.calcTextLength, within maxLength (2000 by
 * default). When an insert would go over, it trims the incoming text and tells the listener.
 */
package com.rentatro.smarthome.project

import android.text.InputFilter
import android.text.Spanned
import com.rentatro.smarthome.util.Util

class TextLengthFilter(
    private val maxLength: Int = 2000,
    val listener: TextLengthListener? = null
) : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Deletions arrive with an empty source, and returning an empty replacement lets them
        // through unchanged.
        if (source.isNullOrEmpty()) {
            return ""
        }

        // 已输入字串长 dest，输入字串长 source。超出上限数
        val overMax = Util.calcTextLength(dest as CharSequence, dstart, dend) + Util.calcTextLength(source) - maxLength

        return when {
            overMax > 0 -> {
                val sourceEnd = Util.getDeleteIndex(source, 0, source.length, overMax)
                // The listener fires on every over-limit attempt, even when part of the input is
                // kept.
                listener?.onTextLengthOutOfLimit()
                if (sourceEnd > 0) {
                    // If sourceEnd is 0 or less, the whole insert is dropped.
                    source.subSequence(0, sourceEnd)
                } else {
                    ""
                }
            }
            else -> source
        }
    }
}
