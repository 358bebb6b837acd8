/*
 * Shows the current home's name and its member list, with actions that depend on whether the user
 * is the owner. onCreate first sets up the view model, the read-only name field and the list.
 * getMembers then either uses the members already held by MyApplication.meManager or fetches them
 * first, and only after that wires the action button. Tapping a member opens MemberSetActivity for
 * a result, and a RESULT_OK return reloads the list from meManager.members, the shared source
 * every path reads.
 */
package com.rentatro.smarthome.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.me.MemberLeaveHomeInfo
import com.rentatro.smarthome.customview.DividerItemDecorator
import com.rentatro.smarthome.me.dialog.FamilyDialog
import com.rentatro.smarthome.mqtt.MQTTHelper

import org.greenrobot.eventbus.EventBus

class MyFamilyActivity : BaseActivity() {
    private lateinit var familyAdapter: MyFamilyAdapter
    lateinit var myFamilyViewModel: MyFamilyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops before setContentView, so none of the
        // lateinit fields below are initialized for this instance.
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_my_family)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        val homeName = MyApplication.homeManager.homeData?.home?.address?.name
        // If the home name is missing at any step of the chain, the toolbar title is empty.
        setLightToolBar(homeName ?: "", true)

        myFamilyViewModel = ViewModelProvider(this)[MyFamilyViewModel::class.java]
        initView()
        // initRecyclerView must run before getMembers, because getMembers may call
        // familyAdapter.setList right away when members are already cached.
        initRecyclerView()
        getMembers()
    }

    private fun initView() {
        findViewById<EditText>(R.id.etHomeName).setText(MyApplication.homeManager.homeData?.home?.address?.name)
        findViewById<EditText>(R.id.etHomeName).isEnabled = false
    }

    private fun getMembers() {
        val memberList = MyApplication.meManager.members
        // Elvis binds tighter than the comparison, so a null list counts as size 0 and, like an
        // empty list, triggers a network fetch behind a loading indicator.
        if (memberList?.size ?: 0 > 0) {
            initActionView()
            familyAdapter.setList(MyApplication.meManager.members)
        } else {
            showLoading()
            myFamilyViewModel.getMembers({
                dismissLoading()
                initActionView()
                // The list is read again from meManager.members rather than taken from the
                // callback, so it shows whatever the fetch left there.
                familyAdapter.setList(MyApplication.meManager.members)
            }, {
                dismissLoading()
                showNetworkActionError(it)
            })
        }
    }

    /**
     *  设置按钮行为
     */
    private fun initActionView() {
        // When checkOwner is true the action card is hidden; otherwise the button becomes a
        // leave-home action behind a confirmation dialog.
        val isFamilyHead = MyApplication.meManager.checkOwner(mUserId)
        val bt_action = findViewById<Button>(R.id.bt_action)
        if (isFamilyHead) {
            findViewById<CardView>(R.id.action).visibility = View.GONE
        } else {
            findViewById<CardView>(R.id.action).visibility = View.VISIBLE
            bt_action.text = getString(R.string.leave_home)
            bt_action.setOnClickListener {
                // This removal and the show() call below use the same "Dialog" tag.
                removeFragmentByTag("Dialog")
                val bundle = Bundle()
                // The four dialog texts are passed to FamilyDialog as arguments under these keys.
                bundle.putString("tip1", getString(R.string.leave_home_tip1))
                bundle.putString("tip2", getString(R.string.leave_home_tip2))
                bundle.putString("confirm", getString(R.string.leave_home_confirm))
                bundle.putString("cancel", getString(R.string.leave_home_cancel))
                val familyDialog = FamilyDialog()
                familyDialog.setConfirmListener(object : FamilyDialog.OnConfirmListener {
                    override fun onConfirm() {
                        showLoading()
                        myFamilyViewModel.memberLeaveHome(mUserId, mToken, MemberLeaveHomeInfo(mHomeId), {
                            dismissLoading()
                            // On success the screen changes no state itself; it only posts
                            // MEMBER_LEAVE through EventBus.
                            EventBus.getDefault().post(MessageWrap.getInstance(MQTTHelper.MEMBER_LEAVE))
                        }, {
                            dismissLoading()
                            showNetworkActionError(it)
                        })
                    }
                })
                familyDialog.arguments = bundle
                familyDialog.show(supportFragmentManager, "Dialog")
            }
        }
    }

    private fun initRecyclerView() {
        familyAdapter = MyFamilyAdapter()
        findViewById<RecyclerView>(R.id.rvFamilyList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvFamilyList).layoutManager = LinearLayoutManager(this)
        val dividerDecoratorItem =
            DividerItemDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider_f5_1))
        findViewById<RecyclerView>(R.id.rvFamilyList).addItemDecoration(dividerDecoratorItem)
        // Only when checkOwner is true does the list get a footer whose invite text opens
        // InviteMemberActivity, and the footer is added before the adapter is attached.
        if (MyApplication.meManager.checkOwner(mUserId)) {
            val inflate = View.inflate(this, R.layout.footer_family_list, null)
            inflate.findViewById<TextView>(R.id.tv_invite).setOnClickListener {
                startActivity(Intent(this, InviteMemberActivity::class.java))
            }
            familyAdapter.addFooterView(inflate)
        }
        findViewById<RecyclerView>(R.id.rvFamilyList).adapter = familyAdapter
        familyAdapter.setOnItemClickListener { _, view, position ->
            val intent = Intent(this, MemberSetActivity::class.java)
            // The clicked adapter position is sent as the "position" extra, and MODIFY_MEMBER_SET
            // links this request to the check in onActivityResult.
            intent.putExtra("position", position)
            startActivityForResult(intent, MODIFY_MEMBER_SET)
        }
    }

    private val onMenuItemClickListener =
        Toolbar.OnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_scene_complete -> {
                    Toast.makeText(this, "修改家庭名", Toast.LENGTH_SHORT).show()
                }
            }
            // Returning true marks every menu click as handled, including ids that match no branch
            // of the when.
            true
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == MODIFY_MEMBER_SET) {
            familyAdapter.setList(MyApplication.meManager.members)
        }
    }

    companion object {
        const val MODIFY_MEMBER_SET = 105
    }
}
