/*
 * Sends a job like, a rating or a comment to the server in viewModelScope coroutines and reports
 * the outcome through caller callbacks. rating and comment each make two requests in order: the
 * submission, then a reload of the project homepage. The reloaded data replaces the project on the
 * shared home data before success is reported. A failed response from either request, or a thrown
 * exception, goes to the error callback as an ErrorResponse. The three LiveData fields are not
 * read or written by any method here.
 */
package com.rentatro.smarthome.project

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.project.JobLikeInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ProjectViewModel : ViewModel() {
    var currentRate = MutableLiveData<Float>()

    var currentCommentTitle = MutableLiveData<String>()

    var currentCommentContent = MutableLiveData<String>()

    /**
     * Only failures reach callBack; a successful response ends the coroutine without calling it,
     * so callers get no success signal.
     */
    fun jobLike(url: String, likeInfo: JobLikeInfo, callBack: (ErrorResponse) -> Unit) {
        viewModelScope.launch {
            try {
                val response = RetrofitFactory.instance.getService(ApiService::class.java)
                    .jobLike(
                        url,
                        likeInfo.projectJobId,
                        likeInfo.operTime,
                        likeInfo.isLike
                    )
                if (!response.success) {
                    callBack(ErrorResponse(response.errorMessage))
                    return@launch
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", "${e.message}")
                callBack(ErrorResponse("", e))
            }
        }
    }


    /**
     * The rating call must succeed before the homepage reload runs. successCallBack fires only
     * after both requests succeed.
     */
    fun rating(
        url: String,
        id: String,
        rating: Int,
        successCallBack: () -> Unit,
        errorCallBack: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = RetrofitFactory
                    .instance
                    .getService(ApiService::class.java)
                    .rating(url, id, rating)

                // A rejected rating returns here, so the homepage reload is skipped and the
                // server's errorMessage goes to the caller.
                if (!response.success) {
                    errorCallBack(ErrorResponse(response.errorMessage))
                    return@launch
                }

                // Reload the project homepage after a successful rating
                val indexUrl =
                    "${MyApplication.homeManager.homeData?.ssjUrl}/project/info/index"
                // When the home data or its project is null, an empty contract number is sent.
                val contractNo = MyApplication.homeManager.homeData?.project?.contractNo ?: ""

                val infoResponse = RetrofitFactory.instance.getService(ApiService::class.java)
                    .getProjectIndex(indexUrl, contractNo, id)
                if (infoResponse.success) {
                    // If homeData is null, this assignment is skipped but successCallBack still
                    // runs.
                    MyApplication.homeManager.homeData?.project = infoResponse.data
                    successCallBack()
                } else {
                    errorCallBack(ErrorResponse("更新项目主页失败，请刷新重试"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", "${e.message}")
                errorCallBack(ErrorResponse("", e))
            }
        }
    }


    fun comment(
        url: String,
        id: String,
        rating: Int,
        title: String,
        content: String,
        successCallBack: () -> Unit,
        errorCallBack: (ErrorResponse) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = RetrofitFactory
                    .instance
                    .getService(ApiService::class.java)
                    .comment(url, id, rating, title, content)

                if (!response.success) {
                    errorCallBack(ErrorResponse(response.errorMessage))
                    return@launch
                }

                // The accepted flag is set before the reload, so it stays true even when the
                // reload fails and errorCallBack runs.
                MyApplication.homeManager.homeData?.accepted = true
                val indexUrl =
                    "${MyApplication.homeManager.homeData?.ssjUrl}/project/info/index"
                val contractNo = MyApplication.homeManager.homeData?.project?.contractNo ?: ""

                val infoResponse = RetrofitFactory.instance.getService(ApiService::class.java)
                    .getProjectIndex(indexUrl, contractNo, id)
                if (infoResponse.success) {
                    MyApplication.homeManager.homeData?.project = infoResponse.data
                    successCallBack()
                } else {
                    errorCallBack(ErrorResponse("更新项目主页失败，请刷新重试"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("请求失败", "${e.message}")
                errorCallBack(ErrorResponse("", e))
            }
        }
    }
}
