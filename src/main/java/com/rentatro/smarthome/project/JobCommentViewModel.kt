/*
 * Runs the two network flows behind the job comment screen, each launched in viewModelScope and
 * reporting back only through the callbacks passed in. getProjectInfo fetches project details and
 * stores them through MyApplication.projectManager.initData. jobComment posts a comment first and,
 * only if the server accepts it, reloads the details the same way, so the shared project manager
 * then holds data that includes the new comment. Failed responses and thrown exceptions both reach
 * the error callback as an ErrorResponse.
 */
package com.rentatro.smarthome.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.project.JobCommentInfo
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class JobCommentViewModel:ViewModel() {

    /**
     * The coroutine is cancelled when the ViewModel is cleared, and success is called only after
     * initData has stored the response data.
     */
    fun getProjectInfo(url:String,contract:String,id:String, successCallback:()->Unit, errorCallback: (ErrorResponse)->Unit){
       viewModelScope.launch {
           try {
               val retrofit = RetrofitFactory.instance
               val apiService = retrofit.getService(ApiService::class.java)
               val response = apiService.getProjectInfo(url, contract, id)
               if (response.success){
                   MyApplication.projectManager.initData(response.data)
                   successCallback()
               }else{
                   errorCallback(ErrorResponse(response.errorMessage))
               }

           }catch (e:CancellationException){
               // Cancellation is rethrown so that a cleared ViewModel ends the coroutine quietly
               // instead of reporting it through errorCallback.
               throw e
           }catch (e:Exception){
               e.printStackTrace()
               LogUtil.error("请求失败",e.message.toString())
               // Network or parsing exceptions are logged, then passed on wrapped with the
               // exception itself rather than with a server message.
               errorCallback(ErrorResponse("",e))
           }
       }
    }
    //评论
    fun jobComment(url:String,contractNo: String,id:String,commentInfo: JobCommentInfo,successCallBack: () -> Unit,errorCallBack: (ErrorResponse) -> Unit){
        viewModelScope.launch {
            try {
                val retrofit = RetrofitFactory.instance
                val apiService = retrofit.getService(ApiService::class.java)
                // The comment request uses the url argument, but the follow-up details request
                // builds its own path from homeData.ssjUrl; contractNo and id are used only by
                // that follow-up.
                val commentResponse = apiService.jobComment(url,commentInfo.projectJobId,commentInfo.operTime,commentInfo.comment)
                if (commentResponse.success){
                    //评论成功后调项目详情接口
                    val projectInfoResponse = RetrofitFactory.instance.getService(ApiService::class.java).getProjectInfo("${MyApplication.homeManager.homeData?.ssjUrl}/project/info",contractNo,id)
                    if (projectInfoResponse.success){
                        MyApplication.projectManager.initData(projectInfoResponse.data)
                        successCallBack.invoke()
                    }else{
                        errorCallBack.invoke(ErrorResponse(projectInfoResponse.errorMessage))
                    }
                }else{
                    // When the comment is rejected, no details request is made and the server's
                    // message goes to the error callback.
                    errorCallBack.invoke(ErrorResponse(commentResponse.errorMessage))
                }
            }catch (e:CancellationException){
                throw e
            }catch (e:Exception){
                e.printStackTrace()
                LogUtil.error("请求失败",e.message.toString())
                errorCallBack.invoke(ErrorResponse("",e))
            }
        }
    }
}
