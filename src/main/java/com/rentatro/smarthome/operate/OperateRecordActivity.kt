/*
 * Shows the current home's operation history page by page, with swipe-to-refresh and load-more at
 * the end of the list. refresh restarts at page 1 and bumps a generation counter. loadMore
 * requests mNextRequestPage and drops its answer if a refresh began in the meantime. setData
 * advances the page counter and compares the page length with mPageSize to tell the load-more
 * module whether more pages may exist. Load-more stays disabled while a refresh is pending and is
 * enabled again on success or failure.
 */
package com.rentatro.smarthome.operate

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.operate.Operation

class OperateRecordActivity : BaseActivity() {

    private lateinit var mSwipeRefeshLayout: SwipeRefreshLayout
    private lateinit var mOperateListView: RecyclerView
    private lateinit var mAdapter: OperateRecordAdapter
    lateinit var operateRecordViewModel: OperateRecordViewModel
    /**
     * The next page to request. It starts at 1, refresh resets it to 1, and setData adds one for
     * each answer applied.
     */
    private var mNextRequestPage = 1
    /**
     * A page shorter than this is taken as the last one.
     */
    private val mPageSize = 20
    /**
     * Bumped on every refresh, so a load-more answer that started before it is dropped.
     */
    private var mRefreshGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) == null) return
        setContentView(R.layout.activity_operate_record)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(resources.getString(R.string.menu_operate), true)
        operateRecordViewModel = ViewModelProvider(this).get(OperateRecordViewModel::class.java)

        mSwipeRefeshLayout = findViewById(R.id.swipeRefeshLayout)
        mSwipeRefeshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        mSwipeRefeshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
            }

        })
        mOperateListView = findViewById(R.id.operateListView)
        mOperateListView.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider)!!)
        mOperateListView.addItemDecoration(itemDecoration)
        initAdapter()
        // Setting isRefreshing in code does not call onRefresh, so the spinner is shown here and
        // refresh is called directly.
        mSwipeRefeshLayout.isRefreshing = true
        refresh()
    }

    private fun initAdapter() {
        mAdapter = OperateRecordAdapter()
        mAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadMore()
            }

        })
        mOperateListView.adapter = mAdapter
    }

    private fun refresh() {
        mNextRequestPage = 1
        // Load-more is switched off until the refresh answers, so no request for an old page
        // starts during the refresh.
        mRefreshGeneration++
        mAdapter.loadMoreModule.isEnableLoadMore = false
        // Both callbacks re-enable load-more and stop the spinner. Only the success path replaces
        // the list.
        operateRecordViewModel.getOperateRecord(mUserId, mToken, mHomeId, mNextRequestPage, mPageSize, {
            setData(true, it)
            mAdapter.loadMoreModule.isEnableLoadMore = true
            mSwipeRefeshLayout.isRefreshing = false
        }, {
            mAdapter.loadMoreModule.isEnableLoadMore = true
            mSwipeRefeshLayout.isRefreshing = false
            showNetworkActionError(ErrorResponse(it))
        })
    }

    private fun loadMore() {
        // Example: a load for page 3 starts at generation 1, then the user refreshes and the
        // generation becomes 2. When the page-3 answer arrives it is ignored, so it neither
        // appends to the new list nor advances the page counter.
        val generation = mRefreshGeneration
        operateRecordViewModel.getOperateRecord(mUserId, mToken, mHomeId, mNextRequestPage, mPageSize, {
            if (generation != mRefreshGeneration) return@getOperateRecord
            // mNextRequestPage is still 1 only if no refresh has succeeded yet. In that case this
            // answer replaces the list instead of appending to it.
            setData(mNextRequestPage == 1, it)
        }, {
            if (generation != mRefreshGeneration) return@getOperateRecord
            // Marks the load-more attempt as failed in the module.
            mAdapter.loadMoreModule.loadMoreFail()
            showNetworkActionError(ErrorResponse(it))
        })
    }

    private fun setData(isRefresh: Boolean, data: List<Operation>) {
        // Trace: refresh gets 20 rows, so the next page is 2 and loading completes. Page 2 also
        // has 20 rows, so the next page is 3. Page 3 has 7 rows, so the next page is 4 and, since
        // 7 < 20, loadMoreEnd is called.
        mNextRequestPage++
        val size = data.size
        if (isRefresh) {
            mAdapter.setList(data)
        } else {
            mAdapter.addData(data)
        }
        // An empty page also counts as short and ends loading.
        if (size < mPageSize) {
            mAdapter.loadMoreModule.loadMoreEnd(isRefresh)
        } else {
            mAdapter.loadMoreModule.loadMoreComplete()
        }
    }


}
