/*
 * Sends POST requests through OkGo and turns each outcome into a ResponseEvent posted on the
 * default EventBus, so callers subscribe to events instead of passing callbacks. doPost builds the
 * URL from a string resource and copies parameter values of supported types onto the request. It
 * can show a LoadingDialog while the request runs. It then posts either a failure event (no
 * network, an HTTP error or unparsable JSON) or a success event parsed from the body. initOkGo
 * configures the global OkGo instance that these requests run on.
 */
package com.lormeno.sdk.util

import android.app.Activity
import android.app.Application

import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.request.PostRequest

import com.lormeno.sdk.R
import com.lormeno.sdk.ui.view.LoadingDialog

import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.Response

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class HttpUtil
{
    companion object
    {
        val TAG = HttpUtil::class.java.simpleName

        private var instance: HttpUtil? = null

        // Lazily creates one shared HttpUtil; the second null check inside the lock stops two
        // threads that both saw null from each creating an instance.
        fun getInstance(): HttpUtil?
        {
            if (instance == null)
            {
                synchronized(HttpUtil::class.java)
                {
                    if (instance == null)
                    {
                        instance = HttpUtil()
                    }
                }
            }
            return instance
        }
    }

    var loadingDialog:LoadingDialog? = null

    // Codes returned by getType that pick which typed params overload doPost calls; 0 means the
    // value type is not handled.
    val typeInteger = 1
    val typeString = 2
    val typeDouble = 3
    val typeFloat = 4
    val typeLong = 5

    private fun getDoubleValue(value: Any?): Double
    {
        return value as Double
    }

    private fun getFloatValue(value: Any?): Float
    {
        return value as Float
    }

    private fun getIntegerValue(value: Any?): Int
    {
        return value as Int
    }

    private fun getLongValue(value: Any?): Long
    {
        return value as Long
    }

    private fun getStringValue(value: Any?): String?
    {
        return value as String?
    }

    // Any other value, such as a Boolean or null, yields 0, and doPost then leaves that parameter
    // out of the request without error.
    private fun getType(value: Any?): Int
    {
        if (value is Int)
        {
            return typeInteger
        } else if (value is String)
        {
            return typeString
        } else if (value is Double)
        {
            return typeDouble
        } else if (value is Float)
        {
            return typeFloat
        } else if (value is Long)
        {
            return typeLong
        }
        return 0
    }

    // Reports a request that produced no usable reply: subscribers see isRequestSuccess false,
    // status false, and empty data and message.
    private fun requestFail(requestCode: RequestCode)
    {
        val responseEvent = ResponseEvent(isRequestSuccess = false, requestCode = requestCode, status = false, data = "", message = "")
        EventBus.getDefault().post(responseEvent)
    }

    // A body {"status":true,"data":"x","message":"ok"} posts ResponseEvent(true, code, true, "x",
    // "ok"); a missing key or non-JSON body throws JSONException, which doPost turns into
    // requestFail.
    private fun requestSuccess(requestResult:String, requestCode: RequestCode)
    {
        val jsonObject = JSONObject(requestResult)
        val status = jsonObject.getBoolean("status")
        val data = jsonObject.getString("data")
        val message = jsonObject.getString("message")
        val responseEvent = ResponseEvent(isRequestSuccess = true, requestCode = requestCode, status = status, data = data, message = message)
        EventBus.getDefault().post(responseEvent)
    }

    fun doPost(context: Activity, url:String, params:Map<String,Any>, requestCode:RequestCode, isShowLoading:Boolean)
    {
        // No separator is added beyond the one slash, so a url of "user/login" is appended
        // directly after the resource base followed by "/".
        val requestUrl = context.resources.getString(R.string.sdk_server_url) + "/" + url
        LoggerUtil.logError(TAG,"requestUrl: $requestUrl")
        LoggerUtil.logError(TAG,"jsonParams${params.keys}")
        // Without a connection no request is made: the failure event is posted at once and no
        // dialog is shown.
        if (!CommonUtil.isNetWorkAvailable(context))
        {
            requestFail(requestCode)
            return
        }
        //显示加载框
        if (isShowLoading)
        {
            // The field holds the latest dialog; each request closes its own below.
            loadingDialog = LoadingDialog(context)
            loadingDialog?.show()
        }
        val requestLoadingDialog = if (isShowLoading) loadingDialog else null
        // Tagging with the Activity lets OkGo group or cancel this request by that Activity.
        val postRequest = PostRequest<String>(requestUrl).tag(context)
        for ((key,value) in params)
        {
            when(getType(value))
            {
                typeString -> postRequest.params(key,getStringValue(value),true)
                typeInteger -> postRequest.params(key,getIntegerValue(value),true)
                typeLong -> postRequest.params(key,getLongValue(value),true)
                typeFloat -> postRequest.params(key,getFloatValue(value),true)
                typeDouble -> postRequest.params(key,getDoubleValue(value),true)
            }
        }
        // onError and onSuccess each post one ResponseEvent; onFinish then runs to close this
        // request's dialog.
        postRequest.execute(object : StringCallback() {
            override fun onError(response: Response<String>) {
                super.onError(response)
                LoggerUtil.logError(TAG,"doPost onError: ${response.body()}")
                requestFail(requestCode)
            }

            override fun onSuccess(response: Response<String>?) {
                LoggerUtil.logError(TAG,"doPost onSuccess: ${response?.body()}")
                // Only JSONException is caught, so a malformed body becomes a failure event rather
                // than a success.
                try { requestSuccess(response!!.body(),requestCode) } catch (e: JSONException) { requestFail(requestCode) }
            }

            override fun onFinish() {
                super.onFinish()
                //关闭加载框
                if (requestLoadingDialog != null)
                {
                    // The shared field is cleared only when this dialog was still showing.
                    if (requestLoadingDialog.isShowing)
                    {
                        requestLoadingDialog.dismiss()
                        loadingDialog = null
                    }
                }
            }
        })
    }

    // Sets 60-second connect, read and write timeouts and uses cached replies when a request
    // fails. Cache entries are kept with no expiry (-1), failed requests are retried up to 3
    // times, and every request gets a JSON content-type header.
    fun initOkGo(application: Application)
    {
        val headers = HttpHeaders()
        headers.put(HttpHeaders.HEAD_KEY_CONTENT_TYPE, "application/json")
        val builder = OkHttpClient.Builder()
        //超时时间设置，60秒
        builder.connectTimeout((60000).toLong(), TimeUnit.MILLISECONDS)
        builder.readTimeout((60000).toLong(), TimeUnit.MILLISECONDS) //全局的读取超时时间
        builder.writeTimeout((60000).toLong(), TimeUnit.MILLISECONDS) //全局的写入超时时间
        val httpConfig = OkGo.getInstance()
        //必须调用初始化
        httpConfig.init(application)
        httpConfig
            .setOkHttpClient(builder.build())
            .setCacheMode(
                CacheMode.REQUEST_FAILED_READ_CACHE
            ) //全局统一缓存模式
            .setCacheTime(-1L)
            .setRetryCount(
                3
            ) //全局统一超时重连次数
        //全局公共头
        httpConfig.addCommonHeaders(headers)
    }
}
