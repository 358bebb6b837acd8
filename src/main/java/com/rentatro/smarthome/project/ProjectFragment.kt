/*
 * Shows the project tab: a transparent toolbar titled with the current project name, an image
 * banner, a RateView and a child container holding either ProjectingFragment or RateFragment.
 * Setup runs in onActivityCreated once the view exists. The title click is wired to
 * Main3Activity's home switcher, fed by the homes list that its main3ViewModel publishes. The host
 * must be Main3Activity, which is also cast to BaseActivity for toolbar setup, and any other host
 * makes those casts throw.
 */
package com.rentatro.smarthome.project

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.luck.picture.lib.tools.ScreenUtils
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.home.BannerImage
import com.rentatro.smarthome.beans.homes.SwitchHomes
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.ui.home.BannerImageAdapter
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

/**
 * A simple [Fragment] subclass.
 * Use the [ProjectFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProjectFragment : Fragment() {
    lateinit var projectViewModel: ProjectViewModel

    companion object {
        /**
         * Sets no arguments. The fragment reads its data from MyApplication and the host activity
         * instead.
         */
        @JvmStatic
        fun newInstance() =
            ProjectFragment().apply {

            }
    }

    /**
     * A single local drawable, which is all the banner ever shows.
     */
    private val bannerImages = listOf(
        BannerImage(R.drawable.img_banner)

    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the same instance is returned across configuration changes.
        projectViewModel = ViewModelProvider(this).get(ProjectViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_project, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        (activity as BaseActivity).setToolBarForFragment(toolbar, tvTitle, "", R.color.transparent, false);

        // Top padding equal to the status bar height keeps the transparent toolbar's content below
        // the status bar.
        toolbar.setPadding(0, ScreenUtils.getStatusBarHeight(requireContext()), 0, 0);
        return view;
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume with the same status-bar height used in onCreateView.
        requireView().findViewById<Toolbar>(R.id.toolbar).setPadding(0, ScreenUtils.getStatusBarHeight(requireContext()), 0, 0);
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val homeData = MyApplication.homeManager.homeData
        // The title falls back to an empty string when there is no home data or project.
        val projectName = homeData?.project?.name ?:""
        requireView().findViewById<TextView>(R.id.tv_title).text = projectName
        setMultiSmartOrProjectView()


        initBanner()
        initRate()

        // ProjectingFragment is the first child shown. Clicks on RateView may later swap it.
        displayFragment(ProjectingFragment.newInstance())


    }

    /**
     * The observer is registered first and getSmartAndProject is called afterwards. The fetched
     * homes reach this fragment only through that observer, which is bound to viewLifecycleOwner.
     */
    private fun setMultiSmartOrProjectView(){
        val homeData = MyApplication.homeManager.homeData
        val projectName = homeData?.project?.name ?:""
        requireView().findViewById<TextView>(R.id.tv_title).text = projectName
        (requireActivity() as Main3Activity).main3ViewModel.homesDataData.observe(viewLifecycleOwner,
            Observer {
            // Trace: an accepted entry with a home becomes a homeId item named by its address. Any
            // other entry that has a project becomes a projectId item. An entry with neither adds
            // nothing, so the list can still end up empty.
            if ((it.homes?.size?:0) > 0){
                val homes = mutableListOf<SwitchHomes>()
                it.homes?.forEach {homeData ->
                    if (homeData.accepted  && homeData.home !=null){
                        homes.add(SwitchHomes(homeData.home!!.address.name, homeData.home!!.homeId, null, "homeId"))
                    }else{
                        homeData.project?.let {it1 ->
                            homes.add(SwitchHomes(it1.name, null, it1.id, "projectId"))
                        }
                    }
                }
                // Each emission replaces the click listener, so the title opens the list built
                // from the latest data. An empty list makes the click do nothing.
                requireView().findViewById<TextView>(R.id.tv_title).setOnClickListener {
                    if (homes.size > 0) {
                        (requireActivity() as Main3Activity).showSwitchHomes(homes)
                    }

                }

            }

        })
        (requireActivity() as Main3Activity).main3ViewModel.getSmartAndProject()
    }
    private fun initRate(){
        requireView().findViewById<RateView>(R.id.rateView).setView()
        requireView().findViewById<RateView>(R.id.rateView).setOnRateListener(object :RateView.RateListener{
            override fun onRate() {
                // isRate is read fresh on each click and is false when any link is null. Trace:
                // with isShowMark false, a click shows RateFragment and switches the button to
                // mark_later. A second click with isRate false restores ProjectingFragment and the
                // mark text. With isRate true, the second click does nothing and the rating page
                // stays.
                val isRate = MyApplication.homeManager.homeData?.project?.isRate ?: false
                // Toggle between the rating page and the project page
                if (!requireView().findViewById<RateView>(R.id.rateView).isShowMark) {
                    displayFragment(RateFragment.newInstance())
                    requireView().findViewById<RateView>(R.id.rateView).isShowMark = true
                    requireView().findViewById<RateView>(R.id.rateView).setRateButtonText(R.string.mark_later)
                } else if (!isRate) {
                    displayFragment(ProjectingFragment.newInstance())
                    requireView().findViewById<RateView>(R.id.rateView).isShowMark = false
                    requireView().findViewById<RateView>(R.id.rateView).setRateButtonText(R.string.mark)
                }
            }

        })
    }
    private fun initBanner(){
        val bannerImageAdapter = BannerImageAdapter(bannerImages)
        // Lets the banner react to this fragment's lifecycle events.
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner).addBannerLifecycleObserver(this)
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner)
            .setIndicator(CircleIndicator(requireContext()))
        requireView().findViewById<Banner<BannerImage, BannerImageAdapter>>(R.id.banner)
            .setAdapter(bannerImageAdapter)

    }

    /**
     * Replaces whatever child is in fragment_holder_project. commitAllowingStateLoss lets the
     * commit go through even after state has been saved, where commit would throw. The cost is
     * that the change may be lost if that state is restored.
     */
    fun displayFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder_project, fragment)
            .commitAllowingStateLoss()
    }


}
