/*
 * Builds one shared Retrofit client for the smart-home cloud API and hands out service proxies
 * that all use it. Each request passes through the interceptors in the order they are added:
 * logging, host rewrite, common headers read through SPUtils, then a retry loop. The target host
 * can be switched at run time through hostSelectionInterceptor's volatile host. The companion's
 * baseUrl is read only once, when the lazy instance is first built.
 */
package com.rentatro.smarthome.network

import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.util.SPUtils
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitFactory private constructor() {

    //字段
    private val retrofit: Retrofit
    /**
     * A default Gson; the converter uses a separate lenient, null-serializing instance built in
     * init.
     */
    val gson: Gson = Gson()
    val hostSelectionInterceptor: HostSelectionInterceptor

    companion object {

        @Volatile
        var baseUrl: String = "https://admin.smarthome-cloud.example"
        @Volatile
        var mqttServerUrl: String = "wss://admin.smarthome-cloud.example/wss/"
        const val adminHost = "admin.smarthome-cloud.example"
        const val demoHost = "demo.smarthome-cloud.example"
        const val stagingHost = "staging.smarthome-cloud.example"
        const val adminMqttServerUrl = "wss://admin.smarthome-cloud.example/wss/"
        const val demoMqttServerUrl = "wss://demo.smarthome-cloud.example/wss/"
        const val stagingMqttServerUrl = "wss://staging.smarthome-cloud.example/wss/"

        //单例模式，线程安全
        val instance: RetrofitFactory by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RetrofitFactory()
        }
        const val REQUEST_TIMEOUT = 30L
    }

    /**
     * hostSelectionInterceptor must be assigned before initOkhttpClient() runs, or the client
     * would be given the field before it holds an interceptor.
     */
    init {
        //构建gson对象
        val gson = Gson().newBuilder().setLenient().serializeNulls().create()

        // 初始化出自定义的 HostSelectionInterceptor，用于动态改变 baseUrl
        hostSelectionInterceptor = HostSelectionInterceptor()

        //初始化 retrofit
        retrofit = Retrofit.Builder().baseUrl(baseUrl).client(initOkhttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson)).build()

    }


    /*
    初始化 OkHttpClient
     */
    private fun initOkhttpClient(): OkHttpClient {
        // Logging is added first, so it logs the request as the caller built it: the URL before
        // any host rewrite and without the headers added further down.
        return OkHttpClient.Builder()
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)//连接超时时间
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)//读取超时时间
            .addInterceptor(initLogInterceptor())//设置日志打印的拦截器
            .addInterceptor(hostSelectionInterceptor) // 动态改变host
            .addInterceptor(AddHeaderInterceptor())//设置添加公共 header 的拦截器
            .retryOnConnectionFailure(true)//连接失败后是否重试
            .addInterceptor(RetryInterceptor())
            .build()
    }


    /*
    初始化 httpLoggingInterceptor
     */
    private fun initLogInterceptor(): HttpLoggingInterceptor {
        //创建该拦截器对象,初始化
        val httpLoggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            //打印retrofit日志
            override fun log(message: String) {
                Log.i("Retrofit", message)
            }
        })
        // If the application object is not yet set, flags fall back to 0 and body logging stays
        // off.
        val appFlags = MyApplication.application?.applicationInfo?.flags ?: 0
        val debuggable = (appFlags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        httpLoggingInterceptor.setLevel(
            if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        )
        return httpLoggingInterceptor

    }

    inner class RetryInterceptor : Interceptor {
        /**
         * Retries only on non-2xx responses, closing each failed response first; at most 3
         * retries, so 4 calls in all. For example, with 500, 500, 500, 500 the fourth 500 is
         * returned as is. Exceptions from proceed are not caught here.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var tryCount = 0
            while (!response.isSuccessful && tryCount < 3) {
                Log.d("retry intercept", "Request is not successful - $tryCount")
                tryCount++

                // retry the request
                response.close()
                response = chain.proceed(request)
            }
            return response
        }
    }

    /*
    添加请求头
     */
    inner class AddHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            // Each header is added only when its stored value is non-empty.
            var result = SPUtils.get(MyApplication.application, "homeId", "") as String
            if (result.length > 0) builder.header("x-home-id", result)

            result = SPUtils.get(MyApplication.application, "userId", "") as String
            if (result.length > 0) builder.header("x-user-id", result)

            result =
                SPUtils.get(MyApplication.application, "token", "") as String
            if (result.length > 0) builder.header("x-auth-token", result)

            result =
                SPUtils.get(MyApplication.application, "projectId", "") as String
            if (result.length > 0) {
                builder.header("x-project-id", result)
                Log.d("x-project-id", result)
            }

            return chain.proceed(builder.build())
        }
    }

    /*
    根据 service 接口，获取 service 实例
     */
    fun <T> getService(service: Class<T>): T {
        // Every service created here shares the one OkHttpClient and its interceptors.
        return retrofit.create(service)
    }


    inner class HostSelectionInterceptor() :
        Interceptor {
        // 使用@Volatile保证 host 的可见性
        @Volatile
        var host: String? = null

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            // Reads the volatile field once so a concurrent change cannot give different values
            // within one request.
            val host = this.host
            // Rewrites only when a host is set and the URL host contains "smarthome-cloud" but not
            // "ssjtest". For example, with host = demoHost, a request to
            // admin.smarthome-cloud.example/x goes to demo.smarthome-cloud.example/x, keeping the
            // scheme, path and query.
            if (host != null && !request.url()!!.host().contains("ssjtest") && request.url()!!.host()
                    .contains("smarthome-cloud")
            ) {
                // 更换成你需要的host
                val newBaseUrl: HttpUrl = request.url()!!.newBuilder().host(host).build()
                request = request.newBuilder().url(newBaseUrl).build()
            }
            return chain.proceed(request)
        }
    }

}
