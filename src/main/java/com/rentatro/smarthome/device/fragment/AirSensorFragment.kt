/*
 * Shows an air quality sensor as a two-column grid of readings, one cell per supported property.
 * onCreate takes the device id from the arguments, and onActivityCreated sets up the RecyclerView
 * and its adapter before filling it. updateViews rebuilds the whole list from the device in
 * MyApplication.deviceManager on every call. Parallel lookup tables keyed by the same category
 * names supply the property key, label, icon and unit for each cell.
 */
package com.rentatro.smarthome.device.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.beans.device.AirSensorProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.device.adapter.AirSensorAdapter

import java.text.DecimalFormat

/**
 * @description 空气质量传感器(AirSensor)
 */
class AirSensorFragment : DeviceFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            id: String
        ): AirSensorFragment {
            return AirSensorFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceId", id)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mDeviceId = it.getString("deviceId").orEmpty()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_air_sensor, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initViews must run first because updateViews uses the lateinit propertyAdapter, which
        // throws if read before it is assigned.
        initViews()
        updateViews()
    }

    /**
     * Sets the order of the cells, and a category gets a cell only if it appears here, so pm2dot5
     * comes first whenever it is shown.
     */
    private val propertyCategory = mutableListOf(
        "pm2dot5",
        "temperature",
        "co2",
        "humidity",
        "tvoc"
    )

    /**
     * Maps each category to the key read from the device properties; temperature and humidity are
     * stored under different names, roomTemp and humidityState.
     */
    private val propertys = mutableMapOf(
        "temperature" to "roomTemp",
        "humidity" to "humidityState",
        "co2" to "co2",
        "pm2dot5" to "pm2dot5",
        "tvoc" to "tvoc"
    )

    private val propertyContents = mutableMapOf(
        "temperature" to R.string.temperature,
        "humidity" to R.string.hum,
        "co2" to R.string.co2,
        "pm2dot5" to R.string.pm2dot5,
        "tvoc" to R.string.tvoc
    )

    private val propertyImgs = mutableMapOf(
        "temperature" to R.drawable.device_board_air_sensor_temp,
        "humidity" to R.drawable.device_board_air_sensor_hum,
        "co2" to R.drawable.device_board_air_sensor_co2,
        "pm2dot5" to R.drawable.device_board_air_sensor_pm2dot5,
        "tvoc" to R.drawable.device_board_air_sensor_tvoc
    )

    private val propertyUnits = mutableMapOf(
        "temperature" to R.string.temp_unit,
        "humidity" to R.string.humidity_unit,
        "co2" to R.string.co2_unit,
        "pm2dot5" to R.string.pm2dot5_unit,
        "tvoc" to R.string.tvoc_unit
    )

    private lateinit var propertyAdapter: AirSensorAdapter

    private fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.rlAirSensorProperty).layoutManager =
            GridLayoutManager(requireContext(), 2)
        val spacing = resources.getDimensionPixelSize(R.dimen.speaker_device_spacing)
        requireView().findViewById<RecyclerView>(R.id.rlAirSensorProperty)
            .addItemDecoration(GridSpacingItemDecoration(2, 0, spacing, false, 0))
        propertyAdapter = AirSensorAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rlAirSensorProperty).adapter =
            propertyAdapter
    }

    override fun updateViews() {
        (MyApplication.deviceManager.deviceMap[mDeviceId]
                as Device?)?.apply {
            val datas = mutableListOf<AirSensorProperty>()
            propertyCategory.forEach {
                // A category is shown only when the device lists it in abilities and both a label
                // and an icon exist for it; a null abilities list hides every cell.
                if (abilities?.contains(it) == true && propertyContents[it] != null
                    && propertyImgs[it] != null
                ) {
                    // Any connection value other than 1 shows the cell greyed out with -- instead
                    // of a reading.
                    if (this.connection == 1) {
                        // 即启用
                        var value = properties?.get(propertys[it])?.value
                        // When connected but the property has no value, the category is left out
                        // of the grid entirely rather than shown greyed.
                        if (value != null) {
                            //如果是小数点要精确一下, 如0.12, 0.62, 4.78等
                            if (properties?.get(propertys[it])?.type == 2) {
                                // Type 2 values are reformatted to two decimals, e.g. 4.7812
                                // becomes 4.78 and 0.5 becomes 0.50; other types keep their raw
                                // text.
                                value = DecimalFormat("##0.00").format(value?.toFloat())
                            }

                            var content = ""
                            propertyContents[it]?.let {
                                // Joins the label, a full-width colon and the value, and the unit
                                // is appended next, giving for example the temperature label, ：,
                                // 23.50 and the temperature unit.
                                content = getString(it) + "：" + value
                            }
                            propertyUnits[it]?.let {
                                content += getString(it)
                            }
                            val data = AirSensorProperty(
                                content, R.color.black_333333,
                                propertyImgs[it]!!, R.color.blue_5FBFF6
                            )
                            if (it == "pm2dot5") data.apply {
                                // The quality text and colour are looked up with the reading
                                // truncated to a whole number, so 35.9 is passed as 35.
                                des = MyApplication.deviceManager.getQuality(value!!.toFloat().toInt())
                                desColor = MyApplication.deviceManager.getQualityColor(value!!.toFloat().toInt())
                            }
                            datas.add(data)
                        }
                    } else {
                        var content = ""
                        propertyContents[it]?.let {
                            content = getString(it) + "：" + "--"
                        }
                        // 即禁用
                        val data = AirSensorProperty(
                            content, R.color.gray_CACACA,
                            propertyImgs[it]!!, R.color.gray_CACACA
                        )
                        datas.add(data)
                    }
                }
            }
            // The adapter receives a freshly built list each time, so categories that no longer
            // qualify drop out on the next update.
            propertyAdapter.setData(datas)
        }
    }
}
