/*
 * Builds a vertical, divided list of low-power reminders from the RemindType given to newInstance,
 * and chooses between showing that list and an empty-state label. The type is stored in a field
 * before the fragment is attached, and onCreateView reads its reminderUI once to fill the adapter
 * and set both views' visibility.
 */
package com.rentatro.smarthome.message.remind

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.message.RemindType

class RemindLowPowerFragment : Fragment() {
    private lateinit var mAdapter: RemindLowPowerAdapter
    private var mRemindType: RemindType? = null
    private lateinit var mView: View
    private lateinit var recyclerview: RecyclerView
    private lateinit var tvEmpty: TextView

    companion object {
        @JvmStatic
        fun newInstance(remindType: RemindType): RemindLowPowerFragment {
            return RemindLowPowerFragment().apply {
                // Stored as a plain field, not in the fragment's arguments bundle.
                mRemindType = remindType
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_remind_low_power_list, container, false)
        recyclerview = mView.findViewById(R.id.recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(context)
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.list_divider_white_10
        )
        // The divider drawable must resolve, or this throws a NullPointerException.
        divider.setDrawable(drawable!!)
        recyclerview.addItemDecoration(divider)
        // The adapter starts empty and gets data only in the branch below.
        mAdapter = RemindLowPowerAdapter(requireContext())
        recyclerview.adapter = mAdapter

        tvEmpty = mView.findViewById(R.id.tv_empty)
        // If mRemindType or its reminderUI is null, neither visibility is changed, so both views
        // keep their layout defaults.
        mRemindType?.reminderUI?.let {
            // Both a nonzero number and a non-empty datas list are required; for example, number 3
            // with an empty datas list still shows the empty label.
            if (it.number != 0 && it.datas.size != 0) {
                val remindList = it.datas
                mAdapter.setData(remindList, mRemindType?.type ?: "")
                tvEmpty.visibility = View.GONE
                recyclerview.visibility = View.VISIBLE
            } else {
                tvEmpty.visibility = View.VISIBLE
                recyclerview.visibility = View.GONE
            }
        }


        return mView
    }


}
