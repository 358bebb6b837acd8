/*
 * Shows the details of one device alarm and lets the user resolve or ignore it. onCreate builds
 * the header and the record list from intent extras, then requests the alarm detail; the success
 * callback renders the status and notification history on the UI thread. The solve and ignore
 * buttons call editAlarm with codes 1 and 3. updateView applies the reply, sets RESULT_OK with
 * "update" so the caller can refresh, and logs an operation. mAlarm holds the first alarm returned
 * and gates both buttons and the unread update.
 */
package com.rentatro.smarthome.message.deviceAlarm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.beans.deviceAlarm.IgnoredBy
import com.rentatro.smarthome.beans.deviceAlarm.UnReadInfo
import com.rentatro.smarthome.util.TimeUtil

class AlarmDetailActivity : BaseActivity() {
    /**
     * First entry of the detail response; it stays null until the request succeeds, so both
     * buttons do nothing before then.
     */
    private var mAlarm:Alarm?=null
    /**
     * Assigned in initView, which must run before setAlarmRecordView calls setList.
     */
    private lateinit var mAdapter: AlarmRecordAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout, views and the detail request all run only when register returns non-null.
        if(SingleInstanceActivity.register(this)!=null) {
            setContentView(R.layout.activity_alarm_detail)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            setLightToolBar(getString(R.string.device_alarm_detail), true)
            initView()
            getAlarmDetail()
        }
    }

    private fun initView() {
        // The header is filled only when a deviceId extra exists. If deviceMap lacks the id, name
        // becomes null and floorRoomStr becomes "null null", because Kotlin's String?.plus turns
        // null into "null".
        if(intent.hasExtra("deviceId")){
            val deviceId: String = intent.getStringExtra("deviceId")!!
            val deviceMap=MyApplication.deviceManager.deviceMap
            val device=deviceMap[deviceId]
            findViewById<TextView>(R.id.tvDeviceName).text=device?.name
            val floorRoomStr=device?.floorName+" "+device?.roomName
            findViewById<TextView>(R.id.tvFloorRoom).text=(floorRoomStr)
        }

        findViewById<RecyclerView>(R.id.rvAlarmRecord).layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration=DividerItemDecoration(this,DividerItemDecoration.VERTICAL)
        val l = ContextCompat.getDrawable(this, R.drawable.list_divider_e5_1)
        dividerItemDecoration.setDrawable(l!!)
        findViewById<RecyclerView>(R.id.rvAlarmRecord).addItemDecoration(dividerItemDecoration)
        // The caller must supply a "content" extra; without it the !! throws during onCreate.
        val content:String=intent.getStringExtra("content")!!
        mAdapter= AlarmRecordAdapter(content)
        findViewById<RecyclerView>(R.id.rvAlarmRecord).adapter=mAdapter
        findViewById<Button>(R.id.btSolved).setOnClickListener { clickSolved() }
        findViewById<Button>(R.id.btIgnore).setOnClickListener { clickIgnore() }
    }

    private fun getAlarmDetail(){
        showLoading()
        // Sends the "handled" flag and the required alarmId. The success path leaves the loading
        // indicator up, because setAlarmRecordView dismisses it either directly or after the
        // unread update finishes.
        MyApplication.alarmManager.getAlarmDetail(intent.getBooleanExtra("handled",false),intent.getStringExtra("alarmId")!!,
            mUserId, mToken,{
                runOnUiThread {
                    setAlarmRecordView(it)
                }
            },{
                runOnUiThread {
                    dismissLoading()
                    showNetworkActionError(it)
                }
            })
    }

    private fun updateUnread(){
        mAlarm?.let {
            // Marks this alarm read with a single UnReadInfo whose last flag is false; loading
            // stays visible until this callback runs.
            MyApplication.alarmManager.updateUnread(mutableListOf(UnReadInfo(it.deviceId,it.propertyName,
                it.reportedAt,false)), mUserId, mToken) {
                dismissLoading()
                val intent = Intent()
                intent.putExtra("alarmId", it._id)
                // "update" is set unless the alarm is still pending. An unread alarm with status 0
                // returns only alarmId, while status 1 or 2 also returns update=true.
                if(mAlarm==null||mAlarm?.status!=0)
                    intent.putExtra("update",true)
                setResult(RESULT_OK, intent)
            }
        }
    }

    fun setAlarmRecordView(body: List<Alarm>) {
        // An empty response hides the record list and solve text and shows the empty view. mAlarm
        // stays as it was, so the buttons remain inert.
        if(body.isEmpty()){
            dismissLoading()
            findViewById<TextView>(R.id.tvSolveWay).visibility=View.GONE
            findViewById<RecyclerView>(R.id.rvAlarmRecord).visibility=View.GONE
            findViewById<TextView>(R.id.tvEmpty).visibility=View.VISIBLE
            return
        }

        findViewById<RecyclerView>(R.id.rvAlarmRecord).visibility=View.VISIBLE
        findViewById<TextView>(R.id.tvEmpty).visibility=View.GONE

        // Only the first alarm of the list is used; any others are ignored.
        mAlarm=body[0]
        if(mAlarm!=null&&mAlarm!!.unread){
            updateUnread()
        }else{
            dismissLoading()
        }

        val status=mAlarm?.status
        // A pending alarm (status 0) opened outside the handled list shows the solve/ignore
        // container and hides the result text.
        if(!intent.getBooleanExtra("handled",false)&&status==0){
            findViewById<ConstraintLayout>(R.id.csSolve).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvSolveWay).visibility=View.GONE
            findViewById<TextView>(R.id.tvSolveTime).visibility=View.GONE
        }else{
            // Status 1 shows the manual solver and time, status 2 shows the automatic-convergence
            // label, and any other status, including handled 0, falls to the else branch.
            when(status){
                1->{
                    //状态为1，显示手动处理
                    var dismissedBy=mAlarm?.dismissedBy
                    val dismissedAt=mAlarm?.dismissedAt
                    val way=getString(R.string.manual_solved)
                    setDismissedView(dismissedBy,dismissedAt,way)
                }
                2->{
                    //状态为2，显示 自动收敛处理
                    findViewById<ConstraintLayout>(R.id.csSolve).visibility=View.GONE
                    findViewById<TextView>(R.id.tvSolveWay).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.tvSolveWay).text=getString(R.string.auto_solved)
                    var dismissedAt=mAlarm?.dismissedAt
                    if(dismissedAt==null)
                        dismissedAt=""
                    // A null or empty dismissedAt leaves tvSolveTime unchanged, so no time line is
                    // shown for it.
                    if(dismissedAt.isNotEmpty()){
                        // Parses the UTC string into a timestamp, then formats it for display.
                        val time=TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(dismissedAt))
                        val timeStr=getString(R.string.solved_time,time)
                        findViewById<TextView>(R.id.tvSolveTime).text=timeStr
                        findViewById<TextView>(R.id.tvSolveTime).visibility=View.VISIBLE
                    }
                }
                else->{
                    //其他状态
                    if(intent.getBooleanExtra("handled",false)&&status==0){
                        //状态为0，忽略告警并且isHandled为true，显示已忽略
                        val ignoredByList=mAlarm?.ignoredBy
                        var ignoredBy:IgnoredBy?=null
                        // Looks for the current user's own entry in ignoredBy; if there is none,
                        // nothing about the ignore is shown.
                        if(mAlarm!=null&&ignoredByList!=null){
                            for (item in ignoredByList){
                                if(item.userId==mUserId){
                                    ignoredBy=item
                                    break
                                }
                            }
                        }
                        if(ignoredBy!=null){
                            val dismissedBy=ignoredBy.userId
                            val dismissedAt=ignoredBy.ignoredAt
                            val way=getString(R.string.manual_ignore)
                            setDismissedView(dismissedBy,dismissedAt,way)
                        }
                    }
                }
            }
        }

        //设置告警详细
        var data=mAlarm?.notifications?.asReversed()
        if(data!=null&&data.isEmpty()){
            findViewById<RecyclerView>(R.id.rvAlarmRecord).visibility=View.GONE
            findViewById<TextView>(R.id.tvEmpty).visibility=View.VISIBLE
        }else{
            findViewById<RecyclerView>(R.id.rvAlarmRecord).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvEmpty).visibility=View.GONE

            mAdapter.setList(data)
        }
    }

    /**
     * Hides the action container and shows the way text, plus the operator's name in full-width
     * parentheses when homeManager resolves one. A null dismissedBy is looked up as an empty
     * string.
     */
    private fun setDismissedView(dismissedBy:String?,dismissedAt:String?,way: String){
        findViewById<ConstraintLayout>(R.id.csSolve).visibility=View.GONE
        val name= MyApplication.homeManager.getUserName(dismissedBy ?: "")
        val operator= if(name!=null)"（$name）" else ""
        var content=way+operator
        findViewById<TextView>(R.id.tvSolveWay).text=content
        findViewById<TextView>(R.id.tvSolveWay).visibility=View.VISIBLE
        // The time line is only made visible when a non-empty time is given; otherwise its earlier
        // visibility is kept.
        if(dismissedAt!=null&&dismissedAt.isNotEmpty()){
            val time=TimeUtil.getUITimeFromStamp(TimeUtil.getTimestampFromUtcStr(dismissedAt))
            content=getString(R.string.solved_time,time)
            findViewById<TextView>(R.id.tvSolveTime).text=content
            findViewById<TextView>(R.id.tvSolveTime).visibility=View.VISIBLE
        }
    }

    /**
     * The result is set before the status check, so the caller is told to refresh even when the
     * edit fails.
     */
    fun updateView(resp: AlarmEditResponse) {
        val intent = Intent()
        intent.putExtra("update", true)
        setResult(RESULT_OK, intent)

        // On "fail" the server's message is shown and the detail is fetched again, which
        // re-renders the whole view.
        if (resp.status == "fail") {
            //重新请求告警
            Toast.makeText(this, resp.data.message, Toast.LENGTH_SHORT).show()
            getAlarmDetail()
            return
        } else {
            when {
                // ignoredBy is checked before dismiss, so a reply carrying both is treated as an
                // ignore. A reply with neither changes nothing beyond the result intent.
                resp.data.ignoredBy != null -> {
                    //更新成忽略信息
                    val id=resp.data.ignoredBy.userId
                    val time=resp.data.ignoredBy.ignoredAt
                    val way=getString(R.string.manual_ignore)
                    setDismissedView(id,time,way)
                    //设置操作记录
                    MyApplication.operateManager.operateAdd(mHomeId, OperateInfo(System.currentTimeMillis(), "忽略报警"), mUserId, mToken)
                }
                resp.data.dismiss != null -> {
                    //更新成dismiss信息
                    val id=resp.data.dismiss.dismissedBy
                    val time=resp.data.dismiss.dismissedAt
                    val way=getString(R.string.manual_solved)
                    setDismissedView(id,time,way)
                    //设置操作记录
                    MyApplication.operateManager.operateAdd(mHomeId, OperateInfo(System.currentTimeMillis(), "处理报警"), mUserId, mToken)
                }
            }
        }
    }

    //处理告警
    private fun clickSolved() {
        // Nothing happens until the detail has loaded and set mAlarm.
        mAlarm?.let {
            showLoading()
            // Code 1 requests a manual resolve. Inside the callbacks, it refers to the reply, not
            // to the alarm.
            MyApplication.alarmManager.editAlarm(it.deviceId,it.propertyName,1,mUserId,mToken,{
                runOnUiThread {
                    dismissLoading()
                    updateView(it)
                }
            }, {
                runOnUiThread{
                    dismissLoading()
                    showNetworkActionError(it)
                }
            })
        }
    }

    //忽略告警
    private fun clickIgnore() {
        mAlarm?.let {
            showLoading()
            // Code 3 requests an ignore; the reply goes through the same updateView path as a
            // resolve.
            MyApplication.alarmManager.editAlarm(it.deviceId,it.propertyName,3,mUserId,mToken,{
                runOnUiThread {
                    dismissLoading()
                    updateView(it)
                }
            }, {
                runOnUiThread{
                    dismissLoading()
                    showNetworkActionError(it)
                }
            })
        }
    }
}
