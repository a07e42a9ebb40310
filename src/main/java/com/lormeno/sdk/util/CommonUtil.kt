/*
 * Static helpers for foreground checks, request signing, e-mail validation, connectivity checks
 * and string conversion. getSign builds a canonical parameter string, appends the open_key string
 * resource and hashes it through string32Md5, so a signature depends on both the ordering step and
 * that hex format. The two network checks differ: isInternetAvailable looks at the transport type
 * of the active network, while isNetWorkAvailable only asks whether the active network reports
 * itself available.
 */
package com.lormeno.sdk.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils

import com.lormeno.sdk.R

import java.security.MessageDigest
import java.util.regex.Pattern

class CommonUtil {
    companion object {
        /**
         * 活动是否处在前台
         */
        fun activityIsForeground(context: Context, className: String): Boolean {
            // An empty name would match every shortClassName through contains, so it is rejected
            // first.
            if (TextUtils.isEmpty(className)) {
                return false
            }

            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Only the single most recent task is requested, so only its top activity is compared.
            val runningActivityList = activityManager.getRunningTasks(1);
            for (taskInfo in runningActivityList) {
                val shortClassName = taskInfo.topActivity!!.shortClassName
                // Matching is by substring, so "Main" also matches ".ui.MainActivity".
                if (shortClassName.contains(className)) {
                    return true
                }
            }

            return false

        }

        /**
         * 获取 md5加密
         */
        fun getSign(context: Context, params: String): String {
            var md5Str = ""
            val list = params.split("&").toMutableList()
            // Sorting compares whole key=value strings lexicographically, e.g. "b=2&a=1" becomes
            // [a=1, b=2].
            list.sort()
            val sb = StringBuilder()
            for (item in list) {
                // Every item, the last included, gets a trailing &, so "b=2&a=1" yields
                // "a=1&b=2&", and the key is appended directly after that.
                sb.append(item + "&")
            }
            md5Str = string32Md5("$sb${context.getString(R.string.open_key)}")
            return md5Str
        }

        /**
         * 检测邮箱
         */
        fun isEmail(email: String): Boolean {
            // Letters of either case and digits are accepted; the domain needs at least one dotted
            // label and a letters-only ending of two or more characters.
            val pattern =
                Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")
            val matcher = pattern.matcher(email)
            return matcher.find()
        }

        /**
         * 判断是否有网络
         */
        fun isInternetAvailable(context: Context): Boolean {
            var result = false
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When there is no active network or it has no capabilities, the elvis returns
                // false at once.
                val networkCapabilities =
                    connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                        ?: return false
                // Only Wi-Fi, cellular and Ethernet count; a network reporting none of these three
                // transports yields false.
                result = when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                // Below API 23 the legacy NetworkInfo type is checked. Ethernet is not accepted on
                // this path, and a null manager or no active network leaves result false.
                connectivityManager?.run {
                    connectivityManager.activeNetworkInfo?.run {
                        result = when (type) {
                            ConnectivityManager.TYPE_WIFI -> true
                            ConnectivityManager.TYPE_MOBILE -> true
                            else -> false
                        }

                    }
                }
            }

            return result
        }

        /**
         * 获取当前网络是否可用（context 为空时视为可用）
         */
        @SuppressLint("WrongConstant")
        fun isNetWorkAvailable(context: Context?): Boolean {
            if (context == null) {
                return true
            }
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // When there is no active network, the result is false.
            return activeNetworkInfo?.isAvailable ?: false
        }


        /**
         * 字符串转MD5
         */
        fun string32Md5(params: String): String {
            var md5Value = ""
            val instance = try {
                MessageDigest.getInstance("MD5")
            } catch (e: Exception) {
                e.printStackTrace()
                // If MD5 is unavailable, an empty string is returned, and getSign then returns an
                // empty string too.
                return md5Value
            }
            val bytes = params.toByteArray()
            val digest = instance.digest(bytes)
            val stringBuffer = StringBuffer()
            digest.forEach { item ->
                val i = item.toInt() and 0xff
                // Masking with 0xff maps negative bytes to 0..255. Values below 0x10 get a leading
                // 0, so each byte gives two hex digits (0x0a becomes "0a"), making 32 lowercase
                // characters in all.
                if (i < 0x10) {
                    stringBuffer.append("0")
                }
                stringBuffer.append(Integer.toHexString(i))
            }
            md5Value = stringBuffer.toString()
            return md5Value
        }
        /**
         * unicode转字符串
         */
        fun unicodeToString(unicodeStr:String):String{
            val buffer = StringBuffer()
            var str = ""
            val arr = unicodeStr.split("\\u")
            for(i in 1..arr.size - 1){
                // Each piece is parsed as one whole hex number, so any non-hex text after a code
                // makes toInt throw NumberFormatException.
                buffer.append(
                    arr[i].toInt(16).toChar()
                )

            }
            str = buffer.toString()
            return str
        }
    }
}
