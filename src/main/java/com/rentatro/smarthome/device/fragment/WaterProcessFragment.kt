/*
 * Shows a device's TDS board and a list of its CF, RO and CB readings, each with replacement
 * advice. newInstance stores the device id in the arguments, and onCreate copies it into
 * mDeviceId. onActivityCreated builds the list once and then runs the first updateViews.
 * updateViews reads the device from MyApplication.deviceManager, turns each reading into a
 * percentage row and hands the whole list to WaterProcessAdapter.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.device.WaterProcessProperty
import com.rentatro.smarthome.device.adapter.WaterProcessAdapter
import com.rentatro.smarthome.device.board.TDSView

class WaterProcessFragment : DeviceFragment() {
    /**
     * Fixed order of the rows in the list; each key is looked up both in the device's properties
     * and in waterProcessPropertyNameMap.
     */
    private val sortInfoKeys = mutableListOf("CF", "RO", "CB")
    private lateinit var propertyAdapter: WaterProcessAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle without the deviceId key gives an empty id; with no bundle at all, mDeviceId
        // keeps its inherited value.
        arguments?.let { mDeviceId = it.getString("deviceId") ?: "" }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_water_process, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initView must run first, because updateViews uses the lateinit propertyAdapter, which
        // throws if it is read before it is set.
        initView()
        updateViews()
    }

    private fun initView() {
        view!!.findViewById<RecyclerView>(R.id.rvPropertyList).layoutManager = LinearLayoutManager(requireContext())
        val decoration =  DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_e5_1)?.let { decoration.setDrawable(it) }
        view!!.findViewById<RecyclerView>(R.id.rvPropertyList).addItemDecoration(decoration)
        propertyAdapter = WaterProcessAdapter()
        view!!.findViewById<RecyclerView>(R.id.rvPropertyList).adapter = propertyAdapter
    }
    /**
     * When the device is not in deviceMap, nothing runs, so the list keeps whatever rows it had
     * before.
     */
    override fun updateViews() {
        MyApplication.deviceManager.deviceMap[mDeviceId]?.let { device ->
            view!!.findViewById<TDSView>(R.id.tdsView).initData(device)
            val list = arrayListOf<WaterProcessProperty>()
            for (sortInfoKey in sortInfoKeys) {
                // A missing property, a null value or text that is not a number all reach the
                // conversion as null.
                val value  = device.properties?.get(sortInfoKey)?.value?.toFloatOrNull()
                var valueId = MyApplication.deviceManager.waterProcessValueToInt(value)
                // A result of -1 gets a row with the no-data text and neither a suggestion nor a
                // suggestion color.
                if (valueId == -1) {
                    list.add(WaterProcessProperty(MyApplication.deviceManager.waterProcessPropertyNameMap[sortInfoKey],
                        getString(R.string.tds_no_data), ContextCompat.getColor(requireContext(), R.color.black_999),
                        null, null))
                } else {
                    // These defaults stay for any value above 15: gray color and an empty
                    // suggestion.
                    var colorId: Int? = ContextCompat.getColor(requireContext(), R.color.gray_666666)
                    var suggestStr = ""
                    // Example: 0 asks for the filter to be replaced now, in red; 10 gives the
                    // replace-soon text in the other warning color; 40 keeps the defaults.
                    if (valueId == 0) {
                        suggestStr = getString(R.string.replace_now_filter)
                        colorId = ContextCompat.getColor(requireContext(), R.color.red_F24242)
                    } else if (valueId <= 15){
                        suggestStr = getString(R.string.replace_suggest_recent)
                        colorId = ContextCompat.getColor(requireContext(), R.color.red_F7A836)
                    }

                    // The value is shown as a whole percent, so 10 becomes "10%".
                    list.add(WaterProcessProperty(MyApplication.deviceManager.waterProcessPropertyNameMap[sortInfoKey],
                        "$valueId%", ContextCompat.getColor(requireContext(), R.color.black_333333),
                        suggestStr, colorId
                    ))
                }
            }
            propertyAdapter.setList(list)
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(id: String): WaterProcessFragment {
            val fragment = WaterProcessFragment()
            // This key must match the one onCreate reads back.
            Bundle().apply {
                putString("deviceId", id)
                fragment.arguments = this
            }
            return fragment
        }
    }
}
