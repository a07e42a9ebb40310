/*
 * Reads device identity and build properties from android.os.Build, Locale and the secure settings
 * provider. getDeviceId joins the Android ID, the serial and a UUID built from Build field lengths
 * into one |-separated string. It hashes that string with SHA-1 through getHashByString and
 * formats the bytes as uppercase hex with bytesToHex. Any source that comes back empty is left
 * out.
 */
package com.lormeno.sdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * 设备硬件信息获取工具类
 */
class EquipmentUtil {
    companion object {
        //获取设备品牌
        fun getDeviceBrand():String {
            return android.os.Build.BRAND
        }

        //获取设备系统型号
        fun getSystemModel():String {
            return android.os.Build.MODEL
        }

        //获取手机厂商
        fun getDeviceManufacturer():String {
            return android.os.Build.MANUFACTURER
        }

        //获取手机主板名
        fun getDeviceBoand():String {
            return Build.BOARD
        }

        //获取系统版本
        fun getSystemVersion():String {
            return android.os.Build.VERSION.RELEASE
        }

        //获取当前系统支持的语言列表
        fun getSystemLanguageList():Array<Locale> {
            // Returns every locale the runtime supports, not the user's preferred ones.
            return Locale.getAvailableLocales()
        }

        //获取当前语言信息
        fun getSystemLanguage() : String{
            // Only the language code, such as "en" or "zh", without the region.
            return Locale.getDefault().language
        }

        //获取系统硬件名称
        fun getSystemDevice():String {
            return Build.DEVICE
        }

        //返回字符串的SHA1哈希值
        private fun getHashByString(content:String):ByteArray{
            try{
                val digest = MessageDigest.getInstance("SHA1");
                digest.reset();
                digest.update(content.toByteArray(charset("UTF-8")));
                return digest.digest();
            }catch (e:Exception){
                // On failure an empty array is returned, which bytesToHex turns into "", so
                // getDeviceId falls back to a random UUID.
                return "".toByteArray()
            }
        }

        //将Byte转换为字符串
        private fun bytesToHex(bytes:ByteArray):String{
            val builder = StringBuilder()
            bytes.forEach {
                val hexString = Integer.toHexString(it.toInt() and 0xFF)
                // Single-digit values are zero-padded so each byte gives exactly two characters; a
                // 20-byte SHA-1 digest yields 40.
                if (hexString.length == 1){
                    builder.append("0")
                }
                builder.append(hexString)
            }
            // A fixed locale for uppercasing keeps the output independent of the device's default
            // locale.
            return builder.toString().toUpperCase(Locale.CHINA)
        }

        //获取AndroiID
        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String{
            try{
                return Settings.Secure.getString(context.contentResolver,Settings.Secure.ANDROID_ID)
            }catch (e:Exception){
                e.printStackTrace()
                return ""
            }
        }

        //获取SERIAL
        @SuppressLint("HardwareIds")
        fun getSERIAL():String{
            try{
                return Build.SERIAL
            }catch (e:Exception){
                e.printStackTrace()
            }
            return ""
        }

        //获取UUID
        @SuppressLint("HardwareIds")
        fun getUUID(): String{
            var uuid: String = ""
            try{
                // Each term is a field length mod 10, so every field adds one decimal digit; a
                // BOARD of length 12 contributes 2.
                val id = "3883756" + Build.BOARD.length%10 + Build.BRAND.length%10 +
                        Build.DEVICE.length%10 + Build.HARDWARE.length%10 + Build.ID.length%10 +
                        Build.MODEL.length%10 + Build.PRODUCT.length%10 + Build.SERIAL.length%10
                // Both halves come from String.hashCode of Build values, so the same device yields
                // the same UUID on every call.
                val deviceUuid = UUID(id.hashCode().toLong(),Build.SERIAL.hashCode().toLong())
                uuid = deviceUuid.toString()
            }catch (e:Exception){
                e.printStackTrace()
            }
            return uuid
        }

        //获取设备ID
        fun getDeviceId(context: Context): String{
            val strAndroidId = getAndroidId(context)
            val strSerial = getSERIAL()
            val strUUID = getUUID()
            // With the dashes removed, this part is 32 hex characters.
            val strOtherId = strUUID.replace("-","")
            val builder = StringBuilder()
            if(strAndroidId.isNotEmpty()){
                // A separator follows the Android ID and the serial but not the last part, e.g.
                // "aid|ser|uuidhex".
                builder.append(strAndroidId).append("|")
            }
            if(strSerial.isNotEmpty()){
                builder.append(strSerial).append("|")
            }
            if(strOtherId.isNotEmpty()){
                builder.append(strOtherId)
            }
            // If every source was empty, or hashing produced nothing, the code falls through to a
            // random UUID, which differs on every call.
            if(builder.isNotEmpty()){
                try {
                    val hashByString = getHashByString(builder.toString())
                    val deviceId = bytesToHex(hashByString)
                    if(deviceId.isNotEmpty()){
                        return deviceId
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            val uuidString = UUID.randomUUID().toString()
            return uuidString.replace("-","")
        }
    }
}
