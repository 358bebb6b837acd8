/*
 * Drives a speaker screen with play/pause, previous, next and a volume bar, which either send
 * commands to the live device or, in edit mode, store the chosen values in the mode being edited.
 * newInstance packs the device id and edit flag into arguments, and onCreate reads them back.
 * onActivityCreated then wires the click and seek listeners, after which updateViews fills in the
 * play icon, bar and volume tint from the device's properties. updateViews and the seek bar set
 * playProperty, volumeProperty and currentVolume, and the listeners read them later, at click
 * time. A delayed task on the activity's handler hides the volume bar three seconds after the last
 * touch and is cancelled when the view is destroyed.
 */
package com.rentatro.smarthome.device.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Property

class SpeakerFragment : DeviceFragment() {

    /**
     * Set by updateViews; its translate list maps keys such as "ba_play" to the numeric values
     * used for each playback action.
     */
    private var playProperty: Property? = null
    private var volumeProperty: Property? = null
    /**
     * Volume shown on the bar, kept at or above the property's min; it is sent or saved only when
     * the user lifts a finger.
     */
    private var currentVolume: Int = 0

    // Hides the volume bar again after it has been idle for a while
    private val mSeekbarRunnable = object : Runnable {
        override fun run() {
            requireView().findViewById<SeekBar>(R.id.seekBar).visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing arguments leave the inherited values; a missing id becomes the empty string.
            mDeviceId = it.getString("deviceId", "")
            mIsModeEdit = it.getBoolean("isModeEdit", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speaker, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached first; they read playProperty and volumeProperty only when
        // tapped, and by then updateViews has filled them.
        initView()
        updateViews()
    }

    override fun onDestroyView() {
        // Cancels a pending hide so the task does not call requireView() after the view is gone.
        super.onDestroyView()
        (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(mSeekbarRunnable)
    }

    private fun initView(){
        // If the device is not in the map, no control gets a listener.
        MyApplication.deviceManager.deviceMap[mDeviceId]?.let { device ->
            requireView().findViewById<ImageButton>(R.id.ibPlay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    val playValue = playProperty?.translate?.firstOrNull { it?.key == "ba_play" }?.value
                    val pauseValue = playProperty?.translate?.firstOrNull { it?.key == "ba_pause" }?.value
                    // In edit mode the state comes from the mode being edited, not the device, and
                    // nothing is sent.
                    if (mIsModeEdit) {
                        // Flips the saved value. Example: translate {ba_play=1, ba_pause=0} and
                        // stored "1" gives "0", saved and shown with the off icon; any other
                        // stored value is saved back unchanged.
                        var playStatus= MyApplication.modeManager.getDeviceProperty(device._id, "play")?.value
                        if (playStatus == playValue.toString()){
                            playStatus=pauseValue.toString()
                        }else if(playStatus == pauseValue.toString()){
                            playStatus=playValue.toString()
                        }
                        playStatus?.let { MyApplication.modeManager.saveDeviceProperty(device._id, com.rentatro.smarthome.beans.mode.Property("play", it)) }

                        // Unlike the live branch, the icon is changed here directly from the new
                        // saved value.
                        if (playStatus == pauseValue.toString()) {
                            requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_off)
                        } else if (playStatus == playValue.toString()){
                            requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_on)
                        }

                    } else {
                        // Compares the device's current value with the string form of each
                        // translate value; if it matches neither, no command is sent. The icon is
                        // not changed here.
                        val newPlayStatus = if (playProperty?.value == playValue.toString()) {
                            pauseValue
                        } else if (playProperty?.value == pauseValue.toString()) {
                            playValue
                        } else {
                            null
                        }
                        newPlayStatus?.let { updateDevicePlayStatus(it) }
                    }
                }
            })

            requireView().findViewById<ImageButton>(R.id.ibPrevious).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Previous and next do nothing in edit mode; otherwise they send the "ba_prev"
                    // or "ba_next" value as a play command.
                    if (!mIsModeEdit) {
                        val prevValue = playProperty?.translate?.firstOrNull { it?.key == "ba_prev" }?.value
                        prevValue?.let { updateDevicePlayStatus(it) }
                    }
                }
            })

            requireView().findViewById<ImageButton>(R.id.ibNext).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (!mIsModeEdit) {
                        val nextValue = playProperty?.translate?.firstOrNull { it?.key == "ba_next" }?.value
                        nextValue?.let { updateDevicePlayStatus(it) }
                    }
                }
            })


            requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // A missing min counts as 0.
                    val minVolume = volumeProperty?.min?.toInt()?:0
                    // Example: min 5 and bar dragged to 3 gives currentVolume 5 and a red icon; at
                    // 6 the icon turns white. The bar itself still shows the raw progress.
                    currentVolume = if (progress < minVolume) minVolume
                    else progress
                    if (currentVolume == minVolume) {
                        requireView().findViewById<ImageButton>(R.id.ibVolume)
                            .imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.red_C36565))
                    }
                    else {
                        requireView().findViewById<ImageButton>(R.id.ibVolume)
                            .imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white))
                    }
                }

                // Keeps the bar from hiding while it is being dragged.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(mSeekbarRunnable)
                }

                // Restarts the three-second hide timer and only now commits the volume, so one
                // drag gives one save or one command rather than one per progress step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(mSeekbarRunnable)
                    (requireActivity() as BaseActivity).mBaseHandler.postDelayed(mSeekbarRunnable, 3000)
                    if (mIsModeEdit) {
                        MyApplication.modeManager.saveDeviceProperty(device._id?:"", com.rentatro.smarthome.beans.mode.Property("volume", currentVolume.toString()))
                    } else {
                        (context as BaseActivity).sendDeviceCommand(device, mutableListOf(CmdProperty("volume", currentVolume)))
                    }
                }
            })

            requireView().findViewById<ImageButton>(R.id.ibVolume).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Tapping the icon toggles the bar; showing it starts the hide timer, while
                    // hiding it leaves any pending timer in place.
                    if (requireView().findViewById<SeekBar>(R.id.seekBar).visibility == View.VISIBLE) {
                        requireView().findViewById<SeekBar>(R.id.seekBar).visibility = View.INVISIBLE
                    } else {
                        requireView().findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
                        (requireActivity() as BaseActivity).mBaseHandler.removeCallbacks(mSeekbarRunnable)
                        (requireActivity() as BaseActivity).mBaseHandler.postDelayed(mSeekbarRunnable, 3000)
                    }
                }
            })
        }
    }

    override fun updateViews(){
        MyApplication.deviceManager.deviceMap[mDeviceId]?.let { device ->
            playProperty = device.properties?.get("play")
            val playValue = playProperty?.translate?.firstOrNull { it?.key == "ba_play" }?.value
            val pauseValue = playProperty?.translate?.firstOrNull { it?.key == "ba_pause" }?.value
            if (mIsModeEdit) {
                val playStatus = MyApplication.modeManager.getDeviceProperty(device._id, "play")?.value
                // Compares the stored string with the string forms of the values; a value matching
                // neither leaves the icon as it was.
                if (playStatus == pauseValue?.toString()) {
                    requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_off)
                } else if (playStatus == playValue?.toString()){
                    requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_on)
                }
            } else {
                playProperty?.let { property ->
                    val currentStatus = property.value.toInt()
                    if (playValue != null && currentStatus == playValue) {
                        requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_on)
                    } else if (pauseValue != null && currentStatus == pauseValue) {
                        requireView().findViewById<ImageButton>(R.id.ibPlay).setImageResource(R.drawable.speaker_board_off)
                    }
                }
            }

            volumeProperty = device.properties?.get("volume")
            // In edit mode the device's volume is replaced by the mode's saved volume, or 0 if the
            // mode has none.
            currentVolume = volumeProperty?.value?.toInt() ?: 0
            if (mIsModeEdit) {
                currentVolume = MyApplication.modeManager.getDeviceProperty(device._id, "volume")?.value?.toInt() ?:0
            }

            volumeProperty?.let { property ->
                requireView().findViewById<SeekBar>(R.id.seekBar).max = property.max.toInt()
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = currentVolume
                // Same red-at-minimum rule as the drag listener, with an unparsable min treated as
                // 0.
                if (currentVolume == (property.min?.toIntOrNull() ?: 0)) {
                    requireView().findViewById<ImageButton>(R.id.ibVolume).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.red_C36565))
                } else {
                    requireView().findViewById<ImageButton>(R.id.ibVolume).imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white))
                }
            }
        }
    }

    /**
     * Shared by play, previous and next; the status is the raw translate value, sent as the "play"
     * property.
     */
    private fun updateDevicePlayStatus(status: Int){
        MyApplication.deviceManager.deviceMap[mDeviceId]?.let { device ->
            (context as BaseActivity).sendDeviceCommand(device, mutableListOf(CmdProperty("play", status)))
        }
    }

    companion object {

        /**
         * A null isModeEdit is stored as false; the keys must match those read in onCreate.
         */
        @JvmStatic
        fun newInstance(id: String,isModeEdit: Boolean?=false): SpeakerFragment {
            val fragment = SpeakerFragment()
            val args = Bundle()
            args.putString("deviceId", id)
            args.putBoolean("isModeEdit", isModeEdit == true)
            fragment.arguments = args
            return fragment
        }
    }
}
