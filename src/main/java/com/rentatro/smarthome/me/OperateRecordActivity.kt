/*
 * Shows the home's operation records as a paged list with pull-to-refresh and load-more on scroll.
 * refresh() resets PageInfo to page 1 and increments mRequestSeq, while loadMore() keeps the
 * current page. Both call getOperateRecord(), which asks OperateRecordViewModel for one page of
 * mPageSize items. Its callbacks ignore any response whose captured sequence is out of date. They
 * replace the list on page 1 and append on later pages. The page advances only on success, so a
 * failed page is requested again.
 */
package com.rentatro.smarthome.me

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class OperateRecordActivity : BaseActivity() {
    private lateinit var mAdapter: OperateRecordAdapter
    private val pageInfo = PageInfo()
    private val mPageSize = 20
    /**
     * Each refresh increments this. A response whose captured value differs from the current one
     * belongs to a superseded request and is ignored.
     */
    private var mRequestSeq = 0
    lateinit var  operateRecordViewModel: OperateRecordViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is built only when register returns a non-null value.
        SingleInstanceActivity.register(activity = this@OperateRecordActivity)?.let {
            setContentView(R.layout.activity_operate_record)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            setLightToolBar(getString(R.string.menu_operate), true)
            operateRecordViewModel= ViewModelProvider(this)[OperateRecordViewModel::class.java]
            findViewById<RecyclerView>(R.id.operateListView).layoutManager =
                LinearLayoutManager(this)
            val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            // Throws if the divider drawable cannot be loaded.
            itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_f5_1)!!)
            findViewById<RecyclerView>(R.id.operateListView).addItemDecoration(itemDecoration)

            initAdapter()
            initRefreshLayout()
            initLoadMore()
            // Starts the spinner for the first load, because calling refresh() directly does not
            // show the refresh animation.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefeshLayout).isRefreshing = true
            refresh()
        }
    }
    private fun initRefreshLayout() {
        // 下拉刷新
        findViewById<SwipeRefreshLayout>(R.id.swipeRefeshLayout).setColorSchemeColors(
            ContextCompat.getColor(
                this, R.color.colorAccent
            )
        )
        findViewById<SwipeRefreshLayout>(R.id.swipeRefeshLayout)
            .setOnRefreshListener { refresh() }
    }

    private fun initAdapter() {
        mAdapter = OperateRecordAdapter()
        findViewById<RecyclerView>(R.id.operateListView).adapter = mAdapter
    }

    private fun initLoadMore() {
        // 初始化上滑加载更多：监听+样式设置
        mAdapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more is not triggered while the loaded items do not fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    private fun refresh() {
        // 刷新时禁止加载更多
        mAdapter.loadMoreModule.isEnableLoadMore = false
        pageInfo.reset()
        mRequestSeq++
        getOperateRecord()
    }

    private fun loadMore() {
        getOperateRecord()
    }

    private fun getOperateRecord() {
        // Captured per request, so the callbacks can tell whether a refresh started after this
        // call.
        val requestSeq = mRequestSeq
        operateRecordViewModel.getOperateRecord(
            userId = mUserId,
            token = mToken,
            homeId = mHomeId,
            page = pageInfo.page,
            len = mPageSize,
            successCallback = success@{ operationList->
                if (requestSeq != mRequestSeq) return@success
                findViewById<SwipeRefreshLayout>(R.id.swipeRefeshLayout).isRefreshing = false
                mAdapter.loadMoreModule.isEnableLoadMore = true
                if (pageInfo.isFirstPage()) {
                    mAdapter.setList(operationList)
                } else {
                    mAdapter.addData(operationList)
                }
                // A short page means there are no more records. With mPageSize 20, a page of 7
                // items ends loading, while a page of 20 completes this round and lets the next
                // page be requested.
                when (operationList.size) {
                    in 0 until mPageSize -> {
                        mAdapter.loadMoreModule.loadMoreEnd(true)
                    }
                    else -> {
                        mAdapter.loadMoreModule.loadMoreComplete()
                    }
                }
                // The page advances only after the data is shown, so isFirstPage above still
                // refers to the page just fetched.
                pageInfo.nextPage()
            },
            errorCallback = error@{ error ->
                if (requestSeq != mRequestSeq) return@error
                findViewById<SwipeRefreshLayout>(R.id.swipeRefeshLayout).isRefreshing = false
                mAdapter.loadMoreModule.isEnableLoadMore = true
                // PageInfo is left unchanged, so the next load requests the same page again.
                mAdapter.loadMoreModule.loadMoreFail()
                showNetworkActionError(error)
            }
        )
    }
    class PageInfo {
        var page = 1
        fun nextPage() {
            page++
        }

        fun reset() {
            page = 1
        }

        fun isFirstPage() = page == 1
    }
}
