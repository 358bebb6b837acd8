/*
 * Builds the security list screen: header rows for infrared alarm devices and door locks come from
 * MyApplication.deviceManager, followed by a paged list of camera devices fetched from the EZ Open
 * SDK. Refresh resets pageInfo to page 0 and load-more reuses the current page. Each successful
 * fetch fills the adapter, advances the page, then starts snapshot capture per device into
 * cameraCaptureMap. EventBus messages arriving on the main thread rebuild the header rows after an
 * MQTT report. Tapping a device opens CameraActivity directly when it has exactly one camera, or
 * shows SelectCameraDialog when it has several.
 */
package com.rentatro.smarthome.safe

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ezviz.stream.EZStreamClientManager
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.safe.dialog.SelectCameraDialog
import com.rentatro.smarthome.util.LogUtil
import com.videogo.exception.BaseException
import com.videogo.openapi.bean.EZDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.DisplayUtil

/**安防列表
 */
class SecurityActivity : BaseActivity() {

    private lateinit var mSecurityListView:RecyclerView
    internal lateinit var mSwipeRefeshLayout: SwipeRefreshLayout
    private lateinit var securityViewModel: SecurityViewModel

    //分页参数
    class PageInfo {
        /**
         * Zero-based page index passed straight to the SDK; it is advanced only after a successful
         * load, so after the first refresh it is 1.
         */
        var page = 0
        fun nextPage() {
            page++
        }

        fun reset() {
            page = 0
        }

        fun isFirstPage(): Boolean {
            return page == 0
        }
    }
    internal val pageInfo = PageInfo()
    /**
     * A page with fewer than 20 items ends paging, e.g. 13 items triggers loadMoreEnd instead of
     * loadMoreComplete.
     */
    internal val mPageSize = 20

    internal lateinit var mAdapter : SecurityAdapter

    //摄像头头像
    var cameraCaptureMap: MutableMap<String,String> = LinkedHashMap()

    /**
     * Header rows survive refreshes, so this keeps the monitor label from being appended again on
     * every page or refresh.
     */
    var isAddCameraLabel = false

    //更新设备
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap){
        // "MSG_ARRIVE" only hides the loading indicator; a REPORT also re-runs both header
        // builders, which reuse existing views by device id and append views only for ids not seen
        // before.
        if (messageWrap.message == "MSG_ARRIVE"){
            dismissLoading()
        }else if (messageWrap.message == MQTTHelper.REPORT){
            dismissLoading()
            initInfrared()
            initDoorLock()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When register returns null, onCreate stops before any layout or listener is set up.
        if (SingleInstanceActivity.register(this) == null) return

        setContentView(R.layout.activity_security)

        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()

        setLightToolBar(getString(R.string.security), true)

        securityViewModel = ViewModelProvider(this).get(SecurityViewModel::class.java)

        mSecurityListView = findViewById(R.id.security_list)
        mSecurityListView.layoutManager = LinearLayoutManager(this)
        initAdapter()
        initRefreshLayout()
        initLoadMore()

        initInfrared()
        initDoorLock()

        // The camera list is only a gate here: with no camera ids, no SDK request is made and the
        // screen shows just the header rows.
        cameraDevices = MyApplication.deviceManager.deviceTypeMap["camera"]
        if ((cameraDevices?.size ?: 0) > 0) {
            mSwipeRefeshLayout.isRefreshing = true

            refresh()
        }

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        deviceListJob?.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initAdapter() {
        mAdapter = SecurityAdapter()
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val deviceInfo = mAdapter.data[position] as EZDeviceInfo
            // Both cameraNum and a non-empty cameraInfoList are required; anything else is only
            // logged and the tap does nothing.
            if (deviceInfo.cameraNum > 0 && deviceInfo.cameraInfoList != null && deviceInfo.cameraInfoList.size > 0){
                // The single-camera case goes straight to playback; a device with several cameras
                // falls through to the selection dialog.
                if (deviceInfo.cameraNum == 1 && deviceInfo.cameraInfoList != null && deviceInfo.cameraInfoList.size == 1){
                    LogUtil.debug("SecurityActivity","cameralist have one camera")
                    val cameraInfo = deviceInfo.cameraInfoList[0]
                    if (cameraInfo != null) {
                        val client = EZStreamClientManager.create(MyApplication.application);
                        client.clearTokens()

                        val intent = Intent(this,CameraActivity::class.java)
                        intent.putExtra("com.videogo.EXTRA_CAMERA_INFO",cameraInfo)
                        intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", deviceInfo)
                        startActivityForResult(intent, REQUEST_CAMERA)
                    }
                }else{
                    // Clears any fragment under DIALOG_TAG before a new dialog is shown under that
                    // same tag.
                    removeFragmentByTag(DIALOG_TAG)
                    val args = Bundle().apply {
                        putParcelable("deviceInfo",deviceInfo)
                    }
                    val dialog = SelectCameraDialog().apply { arguments = args }
                    dialog.show(supportFragmentManager, DIALOG_TAG)
                }
            }else{
                LogUtil.debug("SecurityActivity","cameralist is null or cameralist size is 0")
            }
        }
        mSecurityListView.adapter = mAdapter
    }

    private fun initRefreshLayout() {
        mSwipeRefeshLayout = findViewById(R.id.swipe_refresh)
        mSwipeRefeshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        mSwipeRefeshLayout.setOnRefreshListener { refresh() }
    }

    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        mAdapter.loadMoreModule.isAutoLoadMore = true //列表滚动到末尾时自动加载更多
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false //当数据不满一页时，是否打开上拉加载功能
    }

    /**
     * Replaced in onCreate by the "camera" entry of deviceTypeMap, which may be null.
     */
    var cameraDevices: MutableList<String>?  = ArrayList()

    private fun initInfrared(){
        val infraredDevices = MyApplication.deviceManager.deviceTypeMap["security"]
        infraredDevices?.let {
            // The label is added only while no infrared view exists, so a later report that adds
            // more devices does not add a second label.
            if (it.size > 0 && mInfraredViews.isEmpty()){
                addLabel(getString(R.string.infrared_alarm))
            }
            for (id in it){
                val device = MyApplication.deviceManager.deviceMap[id]
                device?.let {
                    var infraredView: InfraredView? = null
                    // Views are cached by device _id; a new header is added only for an unseen id,
                    // while setView below refreshes every device's view with its current state.
                    if (mInfraredViews[it._id] == null){
                        infraredView = InfraredView(this)
                        mAdapter.addHeaderView(infraredView)
                        mInfraredViews[it._id] = infraredView
                    }else{
                        infraredView = mInfraredViews[it._id]
                    }
                    if (infraredView != null){
                        infraredView.setView(it)
                    }
                }
            }
        }
    }

    private fun initDoorLock(){
        val doorLockDevices = MyApplication.deviceManager.deviceTypeMap["lock"]
        doorLockDevices?.let {

            if (it.size > 0 && mLockViews.isEmpty()){
                addLabel(getString(R.string.smart_lock))
            }
            // index is the position within the lock id list, counting ids that have no entry in
            // deviceMap, and it is passed to setOnClicks for each lock view.
            for ((index, id) in it.withIndex()){
                val device = MyApplication.deviceManager.deviceMap[id]
                device?.let {
                    var smartDoorLock: SmartDoorLock? = null
                    if (mLockViews[it._id] == null) {
                        smartDoorLock = SmartDoorLock(this)
                        mAdapter.addHeaderView(smartDoorLock)
                        mLockViews[it._id] = smartDoorLock
                    }else{
                        smartDoorLock = mLockViews[it._id]
                    }
                    smartDoorLock?.let {view ->
                        view.setOnClicks(index)
                    }
                }
            }
        }
    }

    val mInfraredViews: MutableMap<String,InfraredView> = LinkedHashMap()

    val mLockViews: MutableMap<String,SmartDoorLock> = LinkedHashMap()

    /**
     * Labels are appended with addHeaderView, so they appear after whatever headers were added
     * earlier; the order of the init calls decides the section order.
     */
    internal fun addLabel(name: String) {
        val textView = TextView(this)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textView.text = name
        textView.setTextColor(ContextCompat.getColor(this, R.color.black_333333))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_F5F5F5))
        textView.setPadding(
            DisplayUtil.dp2px(this, 16f),
            DisplayUtil.dp2px(this, 8f),
            DisplayUtil.dp2px(this, 16f),
            DisplayUtil.dp2px(this, 8f)
        )
        textView.layoutParams = layoutParams

        mAdapter.addHeaderView(textView)
    }

    private fun refresh() {
        // Turning off load-more during a page-0 reload keeps a scroll from firing loadMore at the
        // same time; both the success and failure paths turn it back on.
        mAdapter.loadMoreModule.isEnableLoadMore = false

        pageInfo.reset()

        getDeviceList()
    }

    /**
     * No reset here: the page already advanced by the last successful load is the one fetched.
     */
    private fun loadMore() {
        getDeviceList()
    }

    private var deviceListJob: Job? = null

    private fun getDeviceList() {
        // Only the newest request should apply its result; a cancelled job that is still blocked
        // in the SDK call is stopped when it reaches withContext.
        deviceListJob?.cancel()
        deviceListJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                // The SDK call blocks, which is why it runs on Dispatchers.IO.
                val data = MyApplication.mEZOpenSDK.getDeviceList(pageInfo.page,mPageSize)
                Log.e("camera device list",data.toString())
                withContext(Dispatchers.Main){
                    mSwipeRefeshLayout.isRefreshing = false
                    mAdapter.loadMoreModule.isEnableLoadMore = true
                    if (data.size > 0 && !isAddCameraLabel) {
                        addLabel(getString(R.string.monitor_video))
                        isAddCameraLabel = true
                    }

                    // The check happens before nextPage: a refresh loads page 0 via setList and
                    // moves to 1, then the next loadMore appends page 1 via addData and moves to
                    // 2.
                    if (pageInfo.isFirstPage())
                        mAdapter.setList(data)
                    else
                        mAdapter.addData(data)

                    if (data.size < mPageSize)
                        mAdapter.loadMoreModule.loadMoreEnd(true);
                    else
                        mAdapter.loadMoreModule.loadMoreComplete()

                    // Advancing only on success means a failed load-more retries the same page.
                    pageInfo.nextPage()

                    // Snapshots are requested only for the items of this page, not for the whole
                    // list.
                    getCameraCapture(data)
                }
            }catch (e: BaseException) {
                // Only BaseException is caught; pageInfo is left unchanged, and loadMoreFail lets
                // the user retry.
                Log.e("get camera device fail",e.toString())
                // 界面更新须在主线程进行
                withContext(Dispatchers.Main) {
                    mSwipeRefeshLayout.isRefreshing = false
                    mAdapter.loadMoreModule.isEnableLoadMore = true
                    mAdapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    /**
     * Runs in its own coroutine, separate from deviceListJob, so cancelling that job or onDestroy
     * does not stop it. Devices are captured one at a time, and a failure for one device is
     * printed and the loop moves on to the next. Each success refreshes the whole adapter on the
     * main thread.
     */
    internal fun getCameraCapture(data: List<EZDeviceInfo>) {
        GlobalScope.launch(Dispatchers.IO) {
            for (deviceInfo in data) {
                try {
                    val picUrl = MyApplication.mEZOpenSDK.captureCamera(
                        deviceInfo.deviceSerial,
                        deviceInfo.cameraNum
                    )
                    cameraCaptureMap[deviceInfo.deviceSerial] = picUrl
                    withContext(Dispatchers.Main){
                        mAdapter.notifyDataSetChanged()
                    }
                } catch (e: BaseException) {
                    e.printStackTrace()
                }
            }
        }
    }



    companion object {
        /**
         * Request code passed with the CameraActivity launch.
         */
        const val REQUEST_CAMERA = 600
        const val DIALOG_TAG = "Dialog"
    }

}
