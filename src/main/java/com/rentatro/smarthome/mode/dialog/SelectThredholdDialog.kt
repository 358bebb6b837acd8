/*
 * Shows a bottom sheet where the user picks an integer threshold for one device property and
 * reports the choice to a confirm listener. The fragment arguments give the title, deviceId,
 * propName and starting threshold. The range, step and unit come from the mode manager's
 * InputDevicePropRange for that device and property. Negative and stepped ranges are shown through
 * picker indices starting at 0 and mapped back to real values in the change listeners.
 * currentValue carries the real value from each pick to confirmation. onStart then opens the sheet
 * fully, which relies on onCreateView having inflated contentView first.
 */
package com.rentatro.smarthome.mode.dialog

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.mode.InputDevicePropRange

import java.lang.reflect.Field

class SelectThredholdDialog : BottomSheetDialogFragment() {

    /**
     * Taken from the sheet's parent view in onStart and null before that.
     */
    private var mBehavior: BottomSheetBehavior<*>? = null

    private lateinit var contentView: View

    interface OnCancelListener {
        fun onCancel()
    }

    interface OnConfirmListener {
        fun onConfirm(value: Int?)
    }

    /**
     * Holds the real property value, never the picker index. It starts from the "threshold"
     * argument, which Bundle.getInt reads as 0 when the key is absent. It is null only when the
     * fragment has no arguments.
     */
    private var currentValue: Int? = null
    private var mCancelListener: OnCancelListener? = null
    private var mListener: OnConfirmListener? = null
    fun setOnConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    fun setOnCancelListener(listener: OnCancelListener) {
        mCancelListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.dialog_select_thredhold, container, false)
        val title: TextView = contentView.findViewById(R.id.title)
        title.text = arguments?.getString("title")
        val backIV: ImageView = contentView.findViewById(R.id.iv_back)
        val cancelBtn: Button = contentView.findViewById(R.id.tv_cancel)
        val confirmBtn: Button = contentView.findViewById(R.id.bt_confirm)
        val unitTV: TextView = contentView.findViewById(R.id.tv_thredhold_unit)
        val numberPicker: NumberPicker = contentView.findViewById(R.id.number_picker)
        val deviceId = arguments?.getString("deviceId")
        val propName = arguments?.getString("propName")
        currentValue = arguments?.getInt("threshold")
        // Without a device and property, or without a known range for them, the unit and picker
        // stay invisible and confirm still reports the starting threshold.
        if (deviceId != null && propName != null) {
            val pickedValue: InputDevicePropRange? =
                MyApplication.modeManager.getDevicePropPickedValue(deviceId, propName)
            if (pickedValue != null) {
                unitTV.visibility = View.VISIBLE
                numberPicker.visibility = View.VISIBLE
                unitTV.text = requireContext().getString(pickedValue.unit)
                numberPicker.displayedValues = pickedValue.range.toTypedArray()
                // With a negative minimum, indices run from 0 to max-min and each index is offset
                // by min. For example, min -10 and max 40 give indices 0..50, and index 15 stands
                // for 5.
                if (pickedValue.min < 0) {
                    numberPicker.minValue = 0
                    numberPicker.maxValue = pickedValue.max - pickedValue.min
                    numberPicker.displayedValues = pickedValue.range.toTypedArray()
                    numberPicker.setFormatter(object : NumberPicker.Formatter {
                        override fun format(value: Int): String {
                            return (value + pickedValue.min).toString()
                        }
                    })
                    numberPicker.setOnValueChangedListener(object :
                        NumberPicker.OnValueChangeListener {
                        override fun onValueChange(picker: NumberPicker?, oldV: Int, newV: Int) {
                            currentValue = newV + pickedValue.min
                        }
                    })
                } else {
                    // In a stepped range, index i stands for min + i*step. For example, min 0, max
                    // 100 and step 5 give indices 0..20, and index 3 stands for 15. Integer
                    // division drops any partial last step.
                    if(pickedValue.step != 1){
                        numberPicker.minValue = 0
                        numberPicker.maxValue =
                            (pickedValue.max - pickedValue.min) / (pickedValue.step)
                        numberPicker.setOnValueChangedListener(object :
                            NumberPicker.OnValueChangeListener {
                            override fun onValueChange(picker: NumberPicker?, oldV: Int, newV: Int) {
                                currentValue = newV * (pickedValue.step) + pickedValue.min
                            }
                        })
                    }else{
                        // With step 1 and a non-negative minimum, the picker value is the property
                        // value itself.
                        numberPicker.minValue = pickedValue.min
                        numberPicker.maxValue = pickedValue.max
                        numberPicker.setOnValueChangedListener(object :
                            NumberPicker.OnValueChangeListener {
                            override fun onValueChange(picker: NumberPicker?, oldV: Int, newV: Int) {
                                currentValue = newV
                            }
                        })
                    }
                }
                // Turns the starting value into an index with the inverse of the mapping chosen
                // above. The negative-minimum case is tested first, so its step is not applied,
                // the same as in the branches. For example, threshold 15 with min 0 and step 5
                // selects index 3.
                currentValue?.let {
                    numberPicker.value = when {
                        pickedValue.min < 0 -> it - pickedValue.min
                        pickedValue.step != 1 -> (it - pickedValue.min) / pickedValue.step
                        else -> it
                    }
                }
                setNumberPickerDividerColor(numberPicker)
            } else {
                unitTV.visibility = View.INVISIBLE
                numberPicker.visibility = View.INVISIBLE
            }
        } else {
            unitTV.visibility = View.INVISIBLE
            numberPicker.visibility = View.INVISIBLE
        }
        backIV.setOnClickListener { dismiss() }
        // Cancel and confirm only notify their listeners and leave the sheet open, while the back
        // icon dismisses without notifying anyone.
        cancelBtn.setOnClickListener { mCancelListener?.onCancel() }
        confirmBtn.setOnClickListener { mListener?.onConfirm(currentValue) }

        return contentView
    }

    /**
     * 通过反射设置NumberPicker分割线的颜色
     */
    private fun setNumberPickerDividerColor(numberPicker: NumberPicker) {
        // Searches the fields declared by NumberPicker itself for mSelectionDivider and replaces
        // it with a solid gray drawable. If no such field exists, the loop ends with the picker
        // unchanged. Errors while setting it are printed and ignored, and the search stops after
        // the first match.
        val pickerFields: Array<Field> = NumberPicker::class.java.declaredFields
        for (pf in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    pf.set(
                        numberPicker,
                        ColorDrawable(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.gray_e5e5e5
                            )
                        )
                    )
                } catch (ignored: IllegalArgumentException) {
                    ignored.printStackTrace()
                } catch (ignored: Resources.NotFoundException) {
                    ignored.printStackTrace()
                } catch (ignored: IllegalAccessException) {
                    ignored.printStackTrace()
                }
                break
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after the content view is attached, so its parent is the sheet container that
        // BottomSheetBehavior.from needs. Making it non-hideable stops a downward swipe from
        // hiding it, and the expanded state shows the whole picker at once.
        mBehavior = BottomSheetBehavior.from(contentView.getParent() as View)
        mBehavior?.isHideable = false
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        const val DIALOG_TAG = "SelectThredholdDialog"
    }

}
