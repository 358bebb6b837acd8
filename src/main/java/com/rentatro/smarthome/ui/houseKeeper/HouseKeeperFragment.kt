/*
 * Shows the house keeper screen by inflating a fixed layout and creating a view model scoped to
 * this fragment. Once the host activity exists, it passes the layout's toolbar and title view to
 * that host, which styles them with the house keeper title. The host must be a BaseActivity, or
 * the cast fails.
 */
package com.rentatro.smarthome.ui.houseKeeper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

class HouseKeeperFragment : Fragment() {

    private lateinit var houseKeeperViewModel: HouseKeeperViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        houseKeeperViewModel =
            ViewModelProvider(this).get(HouseKeeperViewModel::class.java)

        return inflater.inflate(R.layout.fragment_house_keeper, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity as BaseActivity
        // These lookups need the inflated view, which exists here because onCreateView has already
        // run.
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val titleTv: TextView = requireView().findViewById(R.id.tv_title)

        activity.setToolBarForFragment(toolbar, titleTv, getString(R.string.title_house_keeper), R.color.white, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                HouseKeeperFragment().apply {
                }
    }
}
