/*
 * Shows one category of reminders in a list and lets the user mark an entry as handled.
 * onCreateView fills the list from the RemindType given to newInstance and registers for EventBus
 * events. A tap goes to updateAction. For floor-heat reminders it sends a device command and keeps
 * the reminder in lowProRemind, and the server update waits for the matching MQTT ack in
 * onMqttReport. Air-conditioning, fresh-air and water reminders update the server directly. The
 * host is cast to RemindActivity for loading, errors, user credentials and the result code.
 */
package com.rentatro.smarthome.message.remind

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.mqtt.down.AckCmdMessage
import com.rentatro.smarthome.beans.remind.Remind
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.message.RemindType
import com.rentatro.smarthome.mqtt.MQTTHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RemindFragment : Fragment() {
    private lateinit var tvEmpty: TextView
    private lateinit var mView: View
    private lateinit var mAdapter: RemindAdapter
    private lateinit var recyclerview: RecyclerView
    /**
     * Assigned the same list object as reminderUI.datas, so setting status here changes those
     * Remind objects in place.
     */
    private var mRemindList: List<Remind> = ArrayList()
    /**
     * Set only by newInstance; while it is null, onCreateView loads no data and leaves both views
     * as the layout defines them.
     */
    private var mRemindType: RemindType? = null
    /**
     * Non-null while a floor-heat command awaits its ack; onMqttReport reads and clears it.
     */
    private var lowProRemind: Remind? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_remind, container, false)
        recyclerview = mView.findViewById(R.id.recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_white_10)!!)
        recyclerview.addItemDecoration(dividerItemDecoration)
        mAdapter = RemindAdapter(requireContext())
        mAdapter.setOnChildClickListener(object : RemindAdapter.OnChildClickListener {
            override fun onChildClick(view: View, position: Int) {
                updateAction(position)
            }
        })
        recyclerview.adapter = mAdapter
        tvEmpty = mView.findViewById(R.id.tv_empty)
        // The empty text is shown when either count is zero, e.g. number 3 with an empty datas
        // list still shows it.
        mRemindType?.reminderUI?.also {
            mRemindList = it.datas
            if (it.number == 0 || it.datas.size == 0) {
                tvEmpty.visibility = View.VISIBLE
                recyclerview.visibility = View.GONE
            } else {
                mAdapter.setData(mRemindList, mRemindType?.type ?: "")
                tvEmpty.visibility = View.GONE
                recyclerview.visibility = View.VISIBLE
            }
        }
        // The check avoids a second registration if the view is rebuilt while the fragment lives;
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        return mView
    }

    /**
     * position indexes mRemindList, the same list handed to the adapter, so adapter rows and this
     * list line up.
     */
    private fun updateAction(position: Int) {
        val remind = mRemindList[position]
        when (mRemindType?.type) {
            RemindManage.DEVICE_REMIND.FLOOR_HEAT.value -> {
                lowProRemind = remind
                val device = MyApplication.deviceManager.deviceMap[remind.deviceId]
                if (null != device) {
                    // A single "setProt" command with value 1; marking the reminder done happens
                    // later, when the ACK_CMD event arrives.
                    val cmdList: MutableList<CmdProperty> = mutableListOf(CmdProperty("setProt", 1))
                    (context as RemindActivity).sendDeviceCommand(device, cmdList)
                }
            }

            // Reminder types not named in this when do nothing on click.
            RemindManage.DEVICE_REMIND.AIR_COND.value, RemindManage.DEVICE_REMIND.FRESH_AIR.value,
            RemindManage.DEVICE_REMIND.WATER.value -> {
                (context as RemindActivity).showLoading()
                // Status 1 is sent to the server; both callbacks switch to the UI thread and use
                // safe casts, since the fragment may no longer be attached when they run.
                MyApplication.remindManager.updateRemind(
                    (context as RemindActivity).mUserId,
                    (context as RemindActivity).mToken,
                    remind._id,
                    1,
                    {
                        (context as? RemindActivity)?.runOnUiThread {
                            (context as? RemindActivity)?.dismissLoading()
                            // On success the local item is updated too, and only its row is
                            // redrawn.
                            mRemindList[position].status = 1
                            mAdapter.notifyItemChanged(position)
                            (context as? RemindActivity)?.setResult(RESULT_OK)
                        }
                    },
                    {
                        (context as? RemindActivity)?.runOnUiThread {
                            (context as? RemindActivity)?.dismissLoading()
                            (context as? RemindActivity)?.showNetworkActionError(it)
                        }
                    }
                )
            }
        }
    }

    companion object {
        /**
         * Lets Java callers use RemindFragment.newInstance without the Companion qualifier.
         */
        @JvmStatic
        fun newInstance(remindType: RemindType): RemindFragment {
            val fragment = RemindFragment()
            fragment.mRemindType = remindType
            return fragment
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreateView, so events stop once the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread, so toasts and adapter calls need no thread switch; only ACK_CMD is
     * handled, and only while a floor-heat reminder is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        when (messageWrap.message) {
            MQTTHelper.ACK_CMD -> {
                if (lowProRemind != null) {
                    val ackCmdMessage = messageWrap.value as AckCmdMessage
                    val senderId = ackCmdMessage.senderId
                    // Acks sent by another user only dismiss the loading view, and the reminder
                    // stays pending.
                    if (senderId == (context as RemindActivity).mUserId) {
                        // A missing result counts as "0", i.e. success; a non-numeric result makes
                        // parseInt throw.
                        val executionResult =
                            Integer.parseInt(
                                ackCmdMessage.result?:"0"
                            )
                        if (executionResult != 0) {
                            // Non-zero codes are looked up in ackResults, falling back to a fixed
                            // failure text; lowProRemind is kept, so a later ack from this user
                            // can still complete it.
                            val msg = MyApplication.mqttHelper?.ackResults?.get(executionResult)
                                ?: "执行失败"
                            Toast.makeText(
                                context,
                                msg,
                                Toast.LENGTH_SHORT
                            ).show()
                            (context as RemindActivity).dismissLoading()
                        } else {
                            val remind = lowProRemind
                            // Cleared before the network call, so a repeated ack cannot start a
                            // second update for the same reminder.
                            lowProRemind = null
                            MyApplication.remindManager.updateRemind(
                                (requireActivity() as RemindActivity).mUserId,
                                (requireActivity() as RemindActivity).mToken,
                                remind?._id?:"",
                                1,
                                {
                                    (context as? RemindActivity)?.runOnUiThread {
                                        (context as? RemindActivity)?.dismissLoading()
                                        remind?.status = 1
                                        // The whole list is refreshed because this path does not
                                        // keep the tapped row's position.
                                        mAdapter.notifyDataSetChanged()
                                        (context as? RemindActivity)?.setResult(RESULT_OK)
                                    }
                                },
                                {
                                    (context as? RemindActivity)?.runOnUiThread {
                                        (context as? RemindActivity)?.dismissLoading()
                                        (context as? RemindActivity)?.showNetworkActionError(it)
                                    }
                                }
                            )
                        }
                    } else {
                        (requireContext() as RemindActivity).dismissLoading()
                    }
                }
            }
        }
    }
}
