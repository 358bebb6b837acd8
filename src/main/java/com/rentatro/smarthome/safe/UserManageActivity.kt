/*
 * Shows the users registered on one smart lock and lets the home's owner add, rename, delete or
 * clear them through UserManageViewModel. onCreate reads the saved session values, finds the lock
 * by its position in the "lock" device list, builds the adapter and loads the list through
 * getData. Every view-model call shows a loading indicator, and on success it calls getData, which
 * reloads the list and dismisses the indicator. Adding takes two steps: the add button sets
 * isAdding and opens OpenLockDialog, then a fingerprint open_lock event arriving over EventBus
 * opens AddUserDialog. All dialogs share the tag "Dialog", and any earlier one is removed before a
 * new one is shown.
 */
package com.rentatro.smarthome.safe

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.down.EventMessage
import com.rentatro.smarthome.beans.safe.LockUser
import com.rentatro.smarthome.beans.safe.LockUserInfo
import com.rentatro.smarthome.beans.safe.LockUserName
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.safe.dialog.AddUserDialog
import com.rentatro.smarthome.safe.dialog.ClearUserDialog
import com.rentatro.smarthome.safe.dialog.EditNameDialog
import com.rentatro.smarthome.safe.dialog.OpenLockDialog
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.TimeUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserManageActivity : BaseActivity() {

    /**
     * Holds the clear menu item once onCreateOptionsMenu has run, and stays null before that.
     */
    private var item: MenuItem? = null

    /**
     * Set in onCreate before the first getData call, and its _id is passed to every view-model
     * request.
     */
    lateinit var mLockInfo: Device

    /**
     * The values are compared against details.type in open_lock events, and only FingerPrint leads
     * on to AddUserDialog.
     */
    enum class OpenType(val value: String) {
        Password("password"),
        FingerPrint("fingerprint")
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        when (item.itemId) {
            // Clearing goes through a confirmation dialog, and every menu item click is consumed
            // by the true returned below.
            R.id.action_clear -> {

                removeFragmentByTag("Dialog")
                val dialog = ClearUserDialog()
                dialog.setConfirmListener(object : ClearUserDialog.OnConfirmListener {
                    override fun onConfirm() {

                       showLoading()
                        // On success, getData reloads the list and dismisses the loading
                        // indicator, so only the failure branch dismisses it here.
                        userManageViewModel.clearLockUser(mUserId,token,homeId,mLockInfo._id?:"",
                            {
                                getData()
                                Toast.makeText(this@UserManageActivity, "操作成功", Toast.LENGTH_SHORT)
                                    .show()
                            },
                            { msg ->
                                dismissLoading()
                                Toast.makeText(this@UserManageActivity, msg, Toast.LENGTH_SHORT)
                                    .show()
                            })
                    }

                })
                dialog.show(supportFragmentManager, "Dialog")
            }
        }
        true
    }

    /**
     * An index into the "lock" id list taken from the intent, and -1 when no extra is given.
     */
    private var mPosition = -1
    lateinit var mAdapter: LockUserAdapter
    private lateinit var tvAddUser: TextView
    private lateinit var rlUserList: RecyclerView
    private lateinit var tvEmpty: TextView

    lateinit var homeId: String


    lateinit var token: String
    lateinit var userId2: String


    lateinit var userManageViewModel: UserManageViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If register returns null, onCreate stops here, so no views, lock or EventBus
        // registration are set up.
        if (SingleInstanceActivity.register(this) == null)
            return
        setContentView(R.layout.activity_user_manage)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.user_man), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        userManageViewModel = ViewModelProvider(this).get(UserManageViewModel::class.java)

        initView()

        // Each value defaults to "" when nothing is stored and is cast to String.
        userId2 = SPUtils.get(this@UserManageActivity, "userId", "") as String
        token = SPUtils.get(this@UserManageActivity, "token", "") as String
        homeId = SPUtils.get(this@UserManageActivity, "homeId", "") as String

        val homeManager = MyApplication.homeManager
        // For owners, the add button is shown and rows use item_lock_user. Everyone else gets
        // item_lock_user_no_delete, and the add button keeps its layout visibility.
        if (homeManager.checkOwner(userId2)) {
            tvAddUser.visibility = View.VISIBLE
            mAdapter = LockUserAdapter(R.layout.item_lock_user)
        } else {
            mAdapter = LockUserAdapter(R.layout.item_lock_user_no_delete)
        }
        mAdapter.setOnItemChildClickListener { adapter, view, i ->
            val user: LockUser = mAdapter.data[i]
            // A tap on tv_edit opens the rename dialog, and a tap on any other child view deletes
            // the user at once, without a confirmation dialog.
            if (view.id == R.id.tv_edit) {
                removeFragmentByTag("Dialog")
                val bundle = Bundle()
                bundle.putString("name", user.username)
                val dialog = EditNameDialog()
                dialog.setConfirmListener(object : EditNameDialog.OnConfirmListener {
                    override fun onConfirm(userName: String?) {
                       showLoading()
                        // A null name from the dialog is sent as an empty name, and a null user id
                        // as "".
                        userManageViewModel.editLockUser(userId2,token,homeId,mLockInfo._id,user.userId?:"",LockUserName(userName ?: ""),
                            {
                                getData()
                                Toast.makeText(this@UserManageActivity, "操作成功", Toast.LENGTH_SHORT)
                                    .show()
                            },
                            { msg ->
                                dismissLoading()
                                Toast.makeText(this@UserManageActivity, msg, Toast.LENGTH_SHORT)
                                    .show()
                            })
                    }
                })
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, "Dialog")
            } else {
                showLoading()
                userManageViewModel.deleteLockUser(mUserId,token,homeId,mLockInfo._id?:"",user.userId?:"",
                    {
                        getData()
                        Toast.makeText(this@UserManageActivity, "操作成功", Toast.LENGTH_SHORT)
                            .show()
                    },
                    { msg ->
                        dismissLoading()
                        Toast.makeText(this@UserManageActivity, msg, Toast.LENGTH_SHORT)
                            .show()
                    })
            }
        }
        rlUserList.adapter = mAdapter

        // The lookup goes position, then lock id, then device. For example, position 1 with lock
        // ids [a, b] picks b. A position outside the list throws, and an id missing from deviceMap
        // fails the !! check.
        mPosition = intent.getIntExtra("position", -1)
        val deviceMap = MyApplication.deviceManager.deviceMap
        val deviceTypeMap = MyApplication.deviceManager.deviceTypeMap
        val deviceIds = deviceTypeMap["lock"]
        val alarmId = deviceIds?.get(mPosition)
        mLockInfo = deviceMap[alarmId]!!


        getData()
        tvAddUser.setOnClickListener {

            // isAdding lets onMqttReport react to lock events only while OpenLockDialog is open,
            // and the dismiss callback resets it.
            isAdding = true
            removeFragmentByTag("Dialog")
            val dialog = OpenLockDialog()
            dialog.onDismiss { isAdding = false }
            dialog.show(supportFragmentManager, "Dialog")
        }
        // Registration comes last, so events posted while onCreate runs are not delivered to this
        // screen.
        EventBus.getDefault().register(this)
    }


    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * A non-empty result replaces the adapter's data and shows the list. An empty result only
     * swaps the visible views, so earlier rows stay in the adapter. A failure shows a toast and
     * leaves the views as they were.
     */
    fun getData(){
       showLoading()
        userManageViewModel.getLockUser(mUserId,token,homeId,mLockInfo._id,
            { list ->
                dismissLoading()
                if (list.size > 0) {
                    mAdapter.setList(list)
                    rlUserList.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                } else {
                    rlUserList.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                }

            },
            { msg ->
                dismissLoading()
                Toast.makeText(this@UserManageActivity, msg, Toast.LENGTH_SHORT).show()
            })

    }


    private var isAdding = false
    private fun initView() {
        tvAddUser = findViewById(R.id.tv_add_user)
        tvEmpty = findViewById(R.id.tv_empty)
        rlUserList = findViewById(R.id.rl_user_list)

        rlUserList.layoutManager = LinearLayoutManager(this)
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_f5_1)!!)
        rlUserList.addItemDecoration(divider)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.smart_lock, menu)
        item = menu?.findItem(R.id.action_clear)
        // The clear action shows only for the home's owner.
        item?.isVisible = MyApplication.homeManager.checkOwner(mUserId)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * With no threadMode given, EventBus calls this on the posting thread, and that thread also
     * runs the toasts and dialog calls below.
     */
    @Subscribe
    fun onMqttReport(messageWrap: MessageWrap) {
        if (messageWrap.message == MQTTHelper.EVENT) {
            // Only EVENT messages get here, and the cast throws if their value is not an
            // EventMessage.
            val message = messageWrap.value as EventMessage
            if (isAdding) {

                if (message.payload?.event_name == "open_lock"){
                    // While adding, a password opening only shows a hint to use a fingerprint, and
                    // any other type is ignored.
                    if (message.payload!!.details?.type == OpenType.Password.value) {
                        Toast.makeText(this, "请使用指纹开锁", Toast.LENGTH_SHORT).show()
                    }else if (message.payload!!.details?.type == OpenType.FingerPrint.value) {

                        // Removing by tag closes OpenLockDialog before AddUserDialog is shown.
                        removeFragmentByTag("Dialog")
                        val bundle = Bundle()
                        // The user id reported by the lock is passed in, and the !! on details
                        // throws if it is absent.
                        bundle.putString("id", message.payload!!.details!!.userId)
                        // Falls back to the current time when the event has no timestamp.
                        bundle.putString("time", TimeUtil.timeStamp2Date(message.timestamp?: System.currentTimeMillis() ))

                        val dialog = AddUserDialog()
                        dialog.setConfirmListener(object : AddUserDialog.OnConfirmListener {
                            override fun onConfirm(userId: String?, userName: String?) {
                                // Both values come straight from the dialog and may be null.
                                val info = LockUserInfo(userId, userName)
                                showLoading()
                                userManageViewModel.addLockUser(mUserId,token,homeId,mLockInfo._id,info,
                                    {
                                        getData()
                                        Toast.makeText(this@UserManageActivity, "操作成功", Toast.LENGTH_SHORT)
                                            .show()
                                    },
                                    { msg ->
                                        dismissLoading()
                                        Toast.makeText(this@UserManageActivity, msg, Toast.LENGTH_SHORT)
                                            .show()
                                    })
                            }
                        })
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager, "Dialog")

                    }
                }

            }
        }
    }
}
