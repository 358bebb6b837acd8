/*
 * Shows the user's repair records in a list and lets them open any record's pictures in a
 * full-screen preview. The view model fetches the records, and the result either shows the no-data
 * text or fills the adapter. The same pass builds `picList`, which holds one list of preview items
 * per record in the adapter's order. A picture tap from the adapter gives a picture index and a
 * record row, and these pick the starting picture and the list handed to PictureSelector. The
 * shared `mPictureParameterStyle` is filled in at the end of `onCreate` and is read only when a
 * tap happens.
 */
package com.rentatro.smarthome.repair

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.style.PictureParameterStyle
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.repair.RepairRecord
import com.rentatro.smarthome.me.RepairRecordViewModel
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.GlideEngine
import kotlinx.android.synthetic.main.activity_repair_record.*

class RepairRecordActivity : BaseActivity() {
    lateinit var repairViewModel: RepairRecordViewModel
    private lateinit var mAdapter: RepairRecordAdapter
    var mPictureParameterStyle = PictureParameterStyle()
    // Holds one inner list per record, in the same order as the list given to the adapter, so the
    // row index `position2` from a tap selects that record's pictures.
    private var picList = mutableListOf<MutableList<LocalMedia>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If `register` returns null, the layout, list and data load are all skipped, and only
        // `super.onCreate` has run.
        SingleInstanceActivity.register(this)?:return

        setContentView(R.layout.activity_repair_record)
        window.statusBarColor = ContextCompat.getColor(this@RepairRecordActivity, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.repair_record),true)
        repairViewModel= ViewModelProvider(this)[RepairRecordViewModel::class.java]
        rlRepairRecordList.layoutManager= LinearLayoutManager(this@RepairRecordActivity)

        val dividerItemDecoration= DividerItemDecoration(this@RepairRecordActivity,DividerItemDecoration.VERTICAL)
        val drawable= ContextCompat.getDrawable(this@RepairRecordActivity,R.drawable.list_divider_bg_f5_15)
        drawable?.let {
            dividerItemDecoration.setDrawable(it)
        }
        rlRepairRecordList.addItemDecoration(dividerItemDecoration)
        mAdapter= RepairRecordAdapter()
        rlRepairRecordList.adapter=mAdapter

        showLoading()
        // The first lambda handles a successful load and the second handles an error, and each one
        // dismisses the loading indicator it opened.
        repairViewModel.getServiceList(mUserId, mToken, mHomeId,{ it:List<RepairRecord> ->
            dismissLoading()
            // With an empty result, the list is hidden and the no-data text is shown, and
            // `picList` stays empty.
            if(it.size==0){
                tvNoData.visibility=View.VISIBLE
                rlRepairRecordList.visibility=View.GONE
            }else{
                tvNoData.visibility=View.GONE
                rlRepairRecordList.visibility=View.VISIBLE
                mAdapter.setList(it)
                for(item in it){
                    val mList = mutableListOf<LocalMedia>()
                    // `pics` is a comma-separated id string; for example, "a,b" yields two items
                    // with positions 0 and 1 whose paths end in `id=a` and `id=b`. When `pics` is
                    // null, an empty inner list is still added, which keeps `picList` aligned with
                    // the adapter rows.
                    item.pics?.split(",")?.toMutableList()?.forEachIndexed  { index, po->
                        val media= LocalMedia()
                        media.position=index
                        // Uses the same URL form as `RepairRecordPictureAdapter`, so the preview
                        // loads the images shown in the grid.
                        media.path=RetrofitFactory.baseUrl+"/api/v1/service/service.png?id="+po
                        mList.add(media)
                    }
                    picList.add(mList)
                }

            }
        },{
            dismissLoading()
            showNetworkActionError(it)
        })

        mAdapter.setOnPicClickListener(object :RepairRecordAdapter.OnPicClickListener{
            override fun onPicClick(view: View, position: Int, position2: Int) {
                // `position` is the picture index within the record and `position2` is the record
                // row, so the preview opens at that picture inside that record's list.
                PictureSelector.create(this@RepairRecordActivity)
                    .setPictureStyle(mPictureParameterStyle)
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .isNotPreviewDownload(true) // 预览图片长按是否可以下载
                    .imageEngine(GlideEngine.createGlideEngine() as ImageEngine)
                    .openExternalPreview(position, picList[position2])
            }

        })

        // Runs after the listener is registered, but the listener reads the style object only at
        // tap time, so the values set here are already in place.
        initPictureParameterStyle()
    }


    // Mutates the existing style object rather than replacing it, and the picture preview is
    // configured with this same object.
    fun initPictureParameterStyle() {
        // 状态栏背景色
        mPictureParameterStyle.pictureStatusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        // 相册列表标题栏背景色
        mPictureParameterStyle.pictureTitleBarBackgroundColor = ContextCompat.getColor(this, R.color.bg_page)
        // 导航栏背景色
        mPictureParameterStyle.pictureNavBarColor = ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.picturePreviewBottomBgColor = ContextCompat.getColor(this, R.color.bg_page)
        // 相册列表标题字体颜色
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(this, R.color.white)

        //选择图片样式0/9
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_circle
        //预览按钮字体颜色
        mPictureParameterStyle.picturePreviewTextColor = ContextCompat.getColor(this, R.color.colorAccent)
        //完成按钮字体颜色
        mPictureParameterStyle.pictureCompleteTextColor = ContextCompat.getColor(this, R.color.colorAccent)

    }

}
