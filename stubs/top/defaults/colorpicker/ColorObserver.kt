// Stand-in for the top.defaults ColorPicker library (not served): the listener of ColorPickerView.
package top.defaults.colorpicker

interface ColorObserver {
    /** [fromUser]: the colour comes from a touch; [shouldPropagate]: the touch has ended, the colour is final. */
    fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean)
}
