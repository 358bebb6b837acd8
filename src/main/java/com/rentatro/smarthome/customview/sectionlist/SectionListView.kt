package com.rentatro.smarthome.customview.sectionlist

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * 分组列表，与 SectionListAdapter 一起使用
 */
class SectionListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr)
