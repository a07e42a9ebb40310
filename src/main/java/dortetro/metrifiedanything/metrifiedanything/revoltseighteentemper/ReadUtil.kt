/*
 * Reads text and bytes from streams, local files, bundled assets and HTTP URLs, and each method
 * either returns null or throws when a read fails. The file-based helpers build a per-game cache
 * directory by appending baseUrlOf(gameUrl) to a preload root. resolveVersion builds a version
 * string from that directory, and loadResourceJson collects JSON files from it. The network
 * readers open one HttpURLConnection per call, with equal connect and read timeouts, and the retry
 * wrappers call them repeatedly with growing timeouts. readLocalConfig decodes a bundled asset by
 * XOR with a key and parses the result as JSON.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.app.Activity
import android.util.Base64

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

import dortetro.learnpopularneglect.metrifiedanything.metrifiedanything.TextHelper

object ReadUtil {
    /**
     * Log tag returned by tag() and passed to each Logger call in this object.
     */
    val tag = "ReadUtil"
    /**
     * 读取响应流
     * @param stream
     * @return
     */
    fun readStream(stream: InputStream): String? {
        // Lines are appended without separators, so line breaks in the input do not appear in the
        // result. On an IOException the stream is closed and null is returned.
        val sb = StringBuffer()
        try {
            var line: String?
            var reader = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8));
            while ((reader.readLine().also { line = it }) != null) {
                sb.append(line);
            }
            stream.close();
            reader.close();
        } catch (e: java.io.IOException) {
            e.printStackTrace();
            stream.close()
            return null
        }
        return sb.toString();
    }

    fun xorInPlace(src: ByteArray, key: ByteArray): ByteArray {
        // The key repeats across src by index modulo key length. With 5 source bytes and a 2-byte
        // key, positions 0..4 use key bytes 0,1,0,1,0. An empty key with a non-empty src throws
        // ArithmeticException. Applying the same key a second time restores the input.
        val len1 = key.size
        val len2 = src.size
        for (i in 0..len2-1) {
            // src 数组被写入
            src[i] = (src[i].toInt() xor key[i % len1].toInt()).toByte()
        }
        // The returned array is the same object as src, now overwritten.
        return src

    }

    /**
     * @param path: String 读文件；
     * @return read; 1、读成功，返回内容；2、读失败，返回null；
     */
    fun readFileText(path: String): String? {
        try {
            val f = File(path)
            // A missing file yields null without an exception; resolveVersion turns that null into
            // an exception through !!.
            if (!f.exists()) {
                return null
            }
            return readStream(FileInputStream(f))
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * @param stream: InputStream 读文件；
     * @return read; 1、读成功，返回内容字节流；2、读失败，返回null；
     */
    fun readStreamBytes(stream: InputStream): ByteArray? {
        try {
            // The buffer is sized by available() and filled with a single read, so the result
            // holds what that one read returned.
            val len = stream.available()
            val buffer = ByteArray(len)
            stream.read(buffer)
            return buffer
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * @param file: File 读文件；
     * @return read; 1、读成功，返回内容字节数组；2、读失败，返回null；
     */
    fun readFileBytes(file: File): ByteArray? {
        try {
            val stream = FileInputStream(file)
            var bytes: ByteArray? = null
            try {
                val len = stream.available()
                bytes = ByteArray(len)
                stream.read(bytes)
            } catch (e: IOException) {
                e.printStackTrace()
                bytes = null
            }
            // The stream is closed whether or not the read succeeded. A failure to open the file
            // skips to the outer catch and returns null.
            stream.close()
            return bytes
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * @param activity: Activity 读取资源包路径下的“base.version”或“resource.version”文件或直接读取assets目录中的该文件；
     * @param preloadPath: String 本地缓存根路径；
     * @param gameUrl: String 当前服务的url地址；
     * @return resVersion; base.version文件中的版本号+resource.version文件中的版本号；
     */
    fun resolveVersion(
        activity: Activity, preloadPath: String, gameUrl: String): String {
        val gameDir = TextHelper.newBuilderWith(preloadPath)
            .append(baseUrlOf(gameUrl)).toString()
        // The defaults "100" and "10000" stay when a cached file is missing: readFileText returns
        // null, !! throws, and the catch keeps the default. The assets copy is used only when the
        // cached file exists but is empty.
        var baseV: String = "100"
        try {
            baseV = readFileText("$gameDir/base.version")!!
        } catch (e: Exception) {
            Logger.v(tag(), "no res base version file!")
        }
        if (baseV.isEmpty()) {
            try {
                val stream = activity.assets.open("game/base.version")
                baseV = readStream(stream)!!
            } catch (e: Exception) {
                Logger.v(tag(), "no base version file!")
            }
        }
        var resV = "10000"
        try {
            resV = readFileText("$gameDir/resource.version")!!
        } catch (e: Exception) {
            Logger.v(tag(), "no res version file!")
        }
        if (resV.isEmpty()) {
            try {
                val stream = activity.assets.open("game/resource.version")
                resV = readStream(stream)!!
            } catch (e: Exception) {
                Logger.v(tag(), "no res version file!")
            }
        }
        // With both cached files missing the result is "100.10000"; with contents "2" and "15" it
        // is "2.15".
        val resVersion = String.format("%s.%s", baseV, resV)
        return resVersion
    }

    fun loadResourceJson(preloadPath: String, gameUrl: String): JSONObject {
        val obj = JSONObject()
        try {
            val resDir = arrayOf(
                "/resource/json",
                "/resource/language"
            )
            // Parallel to resDir: files under json are stored as Base64 of their raw bytes, and
            // files under language as their text read through readStream.
            val simple = booleanArrayOf(true, false)
            for (resIndex in resDir.indices) {
                val dir =
                    preloadPath + ReadUtil.baseUrlOf(gameUrl) + resDir[resIndex]
                val dirFile = File(dir)
                if (dirFile.isDirectory) {
                    for (file in dirFile.listFiles()!!) {
                        if (file.name.endsWith(".json")) {
                            var s = ""
                            if (simple[resIndex]) {
                                s = Base64.encodeToString(readFileBytes(file), Base64.NO_WRAP)
                            } else {
                                var text: String?
                                try {
                                    text = readStream(FileInputStream(file))
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    text = null
                                }
                                s = text!!
                            }
                            // The key replaces every dot in the name, so "items.json" is stored as
                            // "items_json". A later file with the same key overwrites the earlier
                            // value.
                            obj.put(file.name.replace(".", "_"), s)
                        }
                    }
                }
            }
        }
         catch (e: Exception) {
            // Any failure, including a directory that cannot be listed or a file that cannot be
            // read, stops the scan but keeps the entries already put.
            e.printStackTrace()
        }

        return obj
    }

    /**
     * 取url中最后一个'/'及之前的部分，把"://"换成'/'，再把':'换成"#0A"，
     * 用作本地缓存目录名称。
     */
    fun baseUrlOf(url: String): String {
        val i = url.lastIndexOf('/')
        var str = url.substring(0, i + 1)
        str = Regex("://").replace(str, "/")
        str = str.replace(":", "#0A")

        return str
    }

    fun tag(): String {
        return tag
    }

    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，读取失败时，返回null
     */
    fun readUrlText(urlPath: String, soTimeout: Int):String?{
        val realUrl = URL(urlPath)
        val conn = realUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = soTimeout
        conn.readTimeout = soTimeout
        conn.setRequestProperty("Connection", "close")
        conn.connect()
        // A non-200 response throws an Exception whose message is the code, which
        // readTextOrNotFound compares with "404". A 200 response whose body fails to read returns
        // null instead.
        if (conn.responseCode == 200) {
            //处理完成后的数据流
            val result = readStream(conn.inputStream)
            conn.disconnect()
            return result
        } else {
            Logger.e(tag(), "url=$urlPath,response code:${conn.responseCode}")
            throw Exception(conn.responseCode.toString())
        }
    }


    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，读取失败时抛出异常
     */
    fun readUrlOrThrow(urlPath: String, soTimeout: Int):String{
        val realUrl = URL(urlPath)
        val conn = realUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = soTimeout
        conn.readTimeout = soTimeout
        conn.setRequestProperty("Connection", "close")
        conn.connect()
        if (conn.responseCode == 200) {
            //处理完成后的数据流
            val result = readStream(conn.inputStream)
            // Unlike readUrlText, a failed body read becomes a NullPointerException, so the loop
            // in readTextOrNull retries it.
            if(result==null){
                conn.disconnect()
                throw NullPointerException()
            }else{
                conn.disconnect()
                return result
            }
        } else {
            Logger.v(tag(), "url=$urlPath,response code:${conn.responseCode}")
            conn.disconnect()
            throw Exception(conn.responseCode.toString())
        }
    }

    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，读取失败或404时，返回null
     */
    fun readTextOrNull(urlPath: String, maxRetry: Int):String?{
        var retry = 0
        // 超时秒数随重试次数累乘增长
        var seconds = 5
        while (retry < maxRetry) {
            // The timeout is multiplied by the attempt number, so attempts one to four use 5, 10,
            // 30 and 120 seconds. A maxRetry of 0 or less returns null without sending a request.
            seconds *= ++retry
            val soTimeout = seconds * 1000
            try {
                return readUrlOrThrow(urlPath,soTimeout)
            }catch (e:Exception){
                Logger.v(tag(), "$urlPath:${e.message}")
                // A 404 stops retrying at once and returns null. Any other failure, including a
                // timeout, moves on to the next attempt.
                if (e.message == "404")
                    break
                else e.printStackTrace()
            }
        }
        return null
    }
    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，读取失败时，返回null，404时返回 “404” 字符串
     */
    fun readTextOrNotFound(urlPath: String, maxRetry: Int):String?{
        var retry = 0
        var seconds = 5
        while (retry < maxRetry) {
            seconds *= ++retry
            val soTimeout = seconds * 1000
            try {
                return readUrlText(urlPath,soTimeout)
            }catch (e:Exception){
                Logger.v(tag(), "$urlPath:${e.message}")
                if (e.message == "404")
                    // Returns the literal text "404" so callers can tell a missing resource from a
                    // failed read. A 200 response with an unreadable body returns null at once,
                    // without retrying, and all other failures give null after the last attempt.
                    return "404"
                else e.printStackTrace()
            }
        }
        return null
    }

    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，响应码非200时，返回null
     */
    fun loadBytes(urlPath: String, soTimeout: Int):ByteArray?{
        val realUrl = URL(urlPath)
        val conn = realUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = soTimeout
        conn.readTimeout = soTimeout
        conn.setRequestProperty("Connection", "close")
        conn.connect()
        if (conn.responseCode == 200) {
            //处理完成后的数据流
            val inputStream = conn.inputStream
            // An unknown length is -1, as with a chunked answer; then the stream is read to its
            // end.
            val contentLength = conn.contentLength
            var buffer: ByteArray?
            try {
                // With a known length the array is allocated up front and filled by the loop. With
                // an unknown length readBytes has already consumed the stream, so offset starts at
                // the end and the loop is skipped.
                buffer = if (contentLength < 0) inputStream.readBytes() else ByteArray(contentLength)
                // 一次read不保证读满，循环直到读完或流结束
                var offset = if (contentLength < 0) buffer.size else 0
                while (offset < buffer.size) {
                    val n = inputStream.read(buffer, offset, buffer.size - offset)
                    // If the stream ends before the announced length, the read fails and the
                    // retry wrapper tries again.
                    if (n < 0) throw IOException("stream ended at $offset of ${buffer.size} bytes")
                    offset += n
                }
            } catch (e: IOException) {
                e.printStackTrace()
                buffer = null
            }
            if (buffer != null) {
                conn.disconnect()
                return buffer
            } else {
                // A failed read is raised as NullPointerException so that loadBytesRetry retries
                // it. A non-200 response returns null instead, which loadBytesRetry passes back
                // without another attempt.
                throw NullPointerException()
            }
        } else {
            Logger.v(tag(), "url=$urlPath,response code:${conn.responseCode}")
            return null
        }
    }


    /**
     *
     * @param urlPath 请求路径
     * @return  读取到的数据，读取失败时，返回null
     */
    fun loadBytesRetry(urlPath: String, maxRetry: Int):ByteArray?{
        var retry = 0
        var seconds = 5
        while (retry < maxRetry) {
            // Timeouts grow as in readTextOrNull: 5, 10, 30 and 120 seconds for attempts one to
            // four.
            seconds *= ++retry
            val soTimeout = seconds * 1000
            try {
                return loadBytes(urlPath,soTimeout)
            }catch (e:Exception){
                Logger.e(tag(), "$urlPath:${e.message}")
                e.printStackTrace()
            }
        }
        return null
    }



    fun readLocalConfig(activity: Activity, keyText:String, isObb: Boolean): JSONObject {
        var verConf = JSONObject()
        var localBuffer:ByteArray? = null
        // The key is the UTF-8 encoding of keyText. The asset bytes are XORed with it in place and
        // then read as UTF-8 JSON.
        val srcKey = keyText.toByteArray(StandardCharsets.UTF_8)
        if(isObb){
            // When ObbUnzipper does not report done, localBuffer stays null and an empty
            // JSONObject is returned.
            if (ObbUnzipper.get().isDone()){
                localBuffer = activity.assets.open("game/vc_obb").use { readStreamBytes(it) }
            }else{
                Logger.e(tag(), "没有Obb文件")
            }
        }else{
            localBuffer = activity.assets.open("game/vc").use { readStreamBytes(it) }
        }
        if (localBuffer != null) {
            val str = xorInPlace(localBuffer, srcKey).toString(StandardCharsets.UTF_8)
            // Text that is not valid JSON makes the constructor throw JSONException, which is not
            // caught here.
            verConf = JSONObject(str)
        }else{
            Logger.e(tag(), "读取本地版本配置文件错误")
        }
        return verConf
    }
}
