/*
 * Builds the profile tab from several sources. It loads the current user through MeViewModel and
 * fills in the name, avatar and phone. It shows or hides the smart-home card and repair row based
 * on cached home data, and routes taps to other screens. onActivityCreated sets the order: first
 * the host toolbar, then the user observer before the request starts, then the click listeners.
 * Phone calls go through the permission helpers in MeFragmentPermissionsDispatcher, and an OK
 * result from the profile screen redraws the user views. Logging out wipes stored preferences and
 * home data, then opens login.
 */
package com.rentatro.smarthome.ui.me

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.me.UserData
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.me.AboutUsActivity
import com.rentatro.smarthome.me.MeActivity
import com.rentatro.smarthome.me.MyFamilyActivity
import com.rentatro.smarthome.me.OperateRecordActivity
import com.rentatro.smarthome.repair.RepairActivity
import com.rentatro.smarthome.util.SPUtils
import de.hdodenhof.circleimageview.CircleImageView
import androidx.appcompat.widget.Toolbar

class MeFragment : Fragment(), View.OnClickListener {
    private lateinit var meViewModel: MeViewModel

    /**
     * Last user received from the view model; it stays null until a successful response arrives,
     * and setUserView does nothing while it is null.
     */
    private var userInfo: UserData? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        meViewModel =
            ViewModelProvider(this).get(MeViewModel::class.java)
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity as BaseActivity
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val titleTv: TextView = requireView().findViewById(R.id.tv_title)

        activity.setToolBarForFragment(
            toolbar,
            titleTv,
            getString(R.string.title_me),
            R.color.white,
            false
        )

        getUser()
        initView()
    }

    private fun getUser() {
        // Bound to viewLifecycleOwner, so updates stop once the fragment's view is destroyed. An
        // error goes to the host's network error display, and data is cached in userInfo and then
        // drawn.
        meViewModel.getUserData().observe(viewLifecycleOwner,
            Observer<Response<UserData>> { response ->
                response.error?.let { (requireActivity() as BaseActivity).showNetworkActionError(it) }
                response.data?.let {
                    userInfo = it
                    setUserView()
                }
            })

        // The request starts only after the observer is attached; the view model posts its result
        // into that same LiveData.
        meViewModel.getUser()
    }

    private fun setUserView() {
        userInfo?.let { user ->
            requireView().findViewById<TextView>(R.id.userName).text =
                user.getDisplayName()

            val avatarSrc = user.profile?.avatarUrl

            // Placeholder and error both use the default picture, so it shows while loading and
            // also when the load fails.
            Glide.with(MyApplication.application)
                .load(avatarSrc)
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(requireView().findViewById<CircleImageView>(R.id.meAvatar))

            val phone = user.phone

            // A null or empty phone leaves the layout's existing text in place.
            if (phone != null && phone.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvPhone).text = phone
            }
        }
    }

    private fun initView(){
        MyApplication.homeManager.let {
            val homeAddress = it.homeData

            // Both the smart card and the repair row are shown only when home data exists, is
            // accepted and has a home; every other case hides both.
            if (homeAddress != null && homeAddress.accepted && it.homeData?.home != null) {
                requireView().findViewById<androidx.cardview.widget.CardView>(R.id.smart).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.repair).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<androidx.cardview.widget.CardView>(R.id.smart).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.repair).visibility =
                    View.GONE
            }
        }

        // This fragment is the single listener for all nine views, and onClick tells them apart by
        // view id.
        requireView().findViewById<CircleImageView>(R.id.meAvatar).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.userName).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvPhone).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.familySetting).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.operateRecord).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvContact).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.repair).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.quit).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.about).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.meAvatar, R.id.userName, R.id.tvPhone -> {
                // Avatar, name and phone all open the profile screen for a result, so edits can be
                // redrawn on return.
                startActivityForResult(Intent(requireContext(), MeActivity::class.java), MY_PROFILE)
            }
            R.id.tvContact -> {
                // Items are matched by index: 0 is the call entry and 1 is cancel, following the
                // array order.
                AlertDialog.Builder(requireContext(), R.style.MyAlterDialog)
                    .setItems(
                        arrayOf(
                            getString(R.string.call, getString(R.string.phone)),
                            getString(R.string.scene_list_dialog_cancle)
                        ),
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                0 -> {
                                    dialog.dismiss()
                                    // Calls at once if the permission is held, otherwise asks for
                                    // it first.
                                    callWithPermissionCheck()
                                }
                                1 -> dialog.dismiss()
                            }
                        })
                    .show()
            }
            R.id.repair -> {
                startActivity(Intent(requireContext(), RepairActivity::class.java))
            }
            R.id.operateRecord -> {
                startActivity(Intent(requireContext(), OperateRecordActivity::class.java))
            }
            R.id.familySetting -> {
                startActivity(Intent(requireContext(), MyFamilyActivity::class.java))
            }
            R.id.quit -> {
                // A null context gives no builder, and the safe calls then skip every later step.
                val builder: AlertDialog.Builder? = context?.let { AlertDialog.Builder(it) }
                builder?.setMessage("您确认要注销账号吗");
                builder?.setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
                    // As the profile screen's logout: the push alias and the home cache go too.
                    JPushInterface.deleteAlias(requireContext(), TagAliasOperatorHelper.sequence)
                    // clear removes every stored key, so the two flags that must survive logout
                    // are written back as true right after.
                    SPUtils.clear(context)
                    SPUtils.put(context, "isAgreement", true)
                    SPUtils.put(context, "isAppIntroShow", true)
                    MyApplication.homeManager.clearHomeData()

                    startActivity(Intent(context, LoginActivity::class.java))
                    activity?.finish()
                })

                builder?.setNeutralButton("取消", null)
                // 创建对话框
                val ad: AlertDialog? = builder?.create()
                ad?.show()
            }
            R.id.about -> {
                startActivity(Intent(requireContext(), AboutUsActivity::class.java))
            }
        }

    }

    /**
     * Dials the phone number from string resources with ACTION_CALL, which needs CALL_PHONE; reach
     * it through callWithPermissionCheck.
     */
    fun call() {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:" + getString(R.string.phone))
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The two-argument call below resolves to the dispatcher's extension, because this
        // three-argument member does not match that signature.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // delegate the permission handling to the dispatcher
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the profile screen triggers a redraw, and it redraws from the
        // cached userInfo without refetching.
        if(resultCode == Activity.RESULT_OK && requestCode == MY_PROFILE){
            setUserView()
        }
    }

    companion object {
        /**
         * Request code that ties the profile screen's result back to onActivityResult.
         */
        const val MY_PROFILE = 106

        @JvmStatic
        fun newInstance() =
            MeFragment().apply {
            }
    }
}
