/*
 * Lists room-state entries from the mode manager and hands a chosen entry on to
 * SelectThredholdActivity. The list arrives asynchronously: the callback of
 * getInputDeviceOfRoomState replaces mInputRoomStates on the UI thread and passes it to the
 * adapter. Click positions therefore index into the same list the adapter shows. Only a RESULT_OK
 * from the threshold screen is passed back as this activity's result; other outcomes keep this
 * screen open.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.InputRoomState

class SelectRoomEnvChangeActivity : BaseActivity() {

    private lateinit var rlPropertyList : RecyclerView
    private lateinit var mAdapter : InputRoomSateAdapter
    /**
     * Empty until the callback runs, so no row can be tapped before then.
     */
    var mInputRoomStates: List<InputRoomState> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_select_room_env_change)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.room_env_change),true)
        rlPropertyList = findViewById(R.id.rl_property_list)
        rlPropertyList.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this,R.drawable.list_divider_bf_1)!!)
        rlPropertyList.addItemDecoration(dividerItemDecoration)
        mAdapter = InputRoomSateAdapter()

        mAdapter.setOnItemClickListener(object :OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Entries with no input device category ignore taps.
                if (mInputRoomStates[position].inputDeviceCategoryList.size>0){
                    // Sends type 315 and the entry's own type so the threshold screen knows which
                    // room state it is for.
                    val intent = Intent(this@SelectRoomEnvChangeActivity, SelectThredholdActivity::class.java).apply {
                        putExtra("type", 315)
                        putExtra("roomStateType", mInputRoomStates[position].type)
                    }
                    startActivityForResult(intent,308)
                }

            }

        })
        rlPropertyList.adapter = mAdapter
        val modeManager = MyApplication.modeManager
        // The callback's thread is not assumed: runOnUiThread keeps the field swap and adapter
        // update on the main thread.
        modeManager.getInputDeviceOfRoomState(null) {
            runOnUiThread {
                mInputRoomStates = it
                mAdapter.setList(mInputRoomStates)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            when(requestCode){
                308 -> {
                    // The threshold screen's data is forwarded unchanged, so the original caller
                    // receives whatever extras it set.
                    setResult(Activity.RESULT_OK,data)
                    finish()
                }
            }
        }
    }
}
