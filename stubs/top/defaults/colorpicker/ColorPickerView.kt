// Stand-in for the top.defaults ColorPicker library (not served): the picker used in layouts; it holds the colour
// wheel and passes the picked colours to subscribed observers.
package top.defaults.colorpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ColorPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val colorWheelView = ColorWheelView(context)

    init {
        addView(colorWheelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun subscribe(observer: ColorObserver) {
        colorWheelView.subscribe(observer)
    }

    /** Moves the selector to [color] (its hue and saturation); observers hear it with fromUser false. */
    fun setInitialColor(color: Int) {
        colorWheelView.setColor(color)
    }
}
