/*
 * Checks a remote update server for newer base and resource packages, downloads and unpacks them
 * into the preload folder, then starts MainActivity. All state and methods live in the companion
 * object, and setup must run before checkUpdate because it fills the lateinit fields the other
 * methods read. checkUpdate compares local version files with the server's and chooses base.zip,
 * an incremental patch listed in upgrade.json, or the full all.zip. It reads expected sizes from
 * size.json, then drives downloadTo, unzip, installResZip, relocateImages and launchGame in that
 * order. It blocks on network and disk, touches the UI only through runOnUiThread, and any failed
 * step posts DownloadFailedTask or a Toast instead of launching the game.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.qualevel.game.MainActivity
import org.json.JSONObject
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper.DecodeUtil.Companion.stripWhitespace
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Has no instance members, so values stored by setup are shared by every caller in the process.
 */
class GameUpdateUtil {


    companion object {
        /**
         * Host activity: it supplies assets and UI-thread posting, and it starts and then finishes
         * into MainActivity.
         */
        lateinit var activity: Activity
        /**
         * Root for downloaded files; the per-config folder is this string followed directly by
         * ReadUtil.baseUrlOf(baseUrl), with no separator added here.
         */
        lateinit var preloadPath: String
        /**
         * Maps asset-relative image paths to target paths; relocateImages runs only when this is
         * non-null, and versionConfigObb is the fallback map for paths missing here.
         */
        var versionConfig: JSONObject? = null
        var versionConfigObb: JSONObject? = null
        lateinit var loadingRel: RelativeLayout
        lateinit var loadingMsgTv: TextView

        /**
         * Byte counts read from size.json; they keep their previous values if size.json is missing
         * or fails to parse.
         */
        var resourceSize = 0
        var baseSize = 0
        /**
         * Set to baseSize or resourceSize just before the matching download starts.
         */
        var downloadTotal = 0


        fun tag(): String {
            return "GameUpdateUtil"
        }


        /**
         * Chosen download URLs; checkUpdate resets both to null on each run, and a null URL means
         * that package is not downloaded.
         */
        var resZipUrl: String? = null
        var baseZipUrl: String? = null


        /**
         * Blocking update check; every outcome ends in launchGame, DownloadFailedTask or a Toast.
         */
        fun checkUpdate() {
            Logger.v(tag(), "开始检查更新")
            baseZipUrl = null
            resZipUrl = null
            val sdkParams = SdkParams.getInstance()!!
            val updateUrl = sdkParams.update

            val configOrigName = ReadUtil.baseUrlOf(sdkParams.baseUrl())
            val dir = preloadPath + configOrigName


            // A missing or empty local version file falls back to the copy bundled in the APK
            // assets, so a fresh install compares against the shipped version.
            var baseLocalVersion = ReadUtil.readFileText("$dir/base.version")
            if (baseLocalVersion == null || baseLocalVersion == "") {
                try {
                    val open = activity.assets.open("game/base.version")
                    baseLocalVersion = ReadUtil.readStream(open)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Logger.v(tag(),"baseVersionLocal："+baseLocalVersion)
            var resourceLocalVersion = ReadUtil.readFileText("$dir/resource.version")
            if (resourceLocalVersion == null || resourceLocalVersion == "") {
                try {
                    val open = activity.assets.open("game/resource.version")
                    resourceLocalVersion = ReadUtil.readStream(open)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Logger.v(tag(),"resVersionLocal："+resourceLocalVersion)

            // The rnd parameter gets a random number, giving each request a distinct URL.
            val baseVersionUrl =String.format(Locale.ENGLISH, "%s/base.version?rnd=%f", updateUrl, Math.random())
            // A null result aborts the whole check with DownloadFailedTask; the string "404" means
            // the file is missing on the server and is handled below.
            val serverBaseVersion: String = ReadUtil.readTextOrNotFound(baseVersionUrl, 3) ?: return activity.runOnUiThread(DownloadFailedTask(activity))


            val resourceVersionUrl = String.format(Locale.ENGLISH, "%s/resource.version?rnd=%f", updateUrl, Math.random())
            val serverResourceVersion: String = ReadUtil.readTextOrNotFound(resourceVersionUrl, 3) ?: return activity.runOnUiThread(DownloadFailedTask(activity))

            if (serverBaseVersion =="404"){
                activity.runOnUiThread(Runnable {
                    Toast.makeText(activity,"Server base.version is Not Exist",Toast.LENGTH_LONG).show()
                })
                return
            }
            if (serverResourceVersion =="404"){
                activity.runOnUiThread(Runnable {
                    Toast.makeText(activity,"Server resource.version is Not Exist",Toast.LENGTH_LONG).show()
                })
                return
            }


            // Versions are compared as strings for emptiness and otherwise parsed as integers.
            val baseVerCmp1: String = baseLocalVersion.stripWhitespace()
            var resourceVerCmp1: String = resourceLocalVersion.stripWhitespace()
            val baseVerCmp2: String = serverBaseVersion.stripWhitespace()
            val resourceVerCmp2: String = serverResourceVersion.stripWhitespace()

            // true when the full all.zip package is used instead of an incremental patch
            var useAllZip = false
            // Base updates when only the server has a version or the server number is larger.
            // Clearing resourceVerCmp1 forces the full resource package afterwards. For example,
            // local base 3, server base 5 and server resource 12 give base.zip?v=5 and then
            // all.zip?v=512.
            if (baseVerCmp1 == "" && baseVerCmp2 != "" || baseVerCmp2 != "" && Integer.parseInt(baseVerCmp2) > Integer.parseInt(baseVerCmp1)) {
                baseZipUrl = "$updateUrl/base.zip?v=$baseVerCmp2"
                resourceVerCmp1 = ""
            }

            if (resourceVerCmp1 == "" && resourceVerCmp2 != "" || resourceVerCmp2 != "" && Integer.parseInt(resourceVerCmp2) > Integer.parseInt(resourceVerCmp1)) {
                // With no usable local resource version, a patch cannot apply, so only all.zip
                // fits.
                if (resourceVerCmp1 == "") {
                    resZipUrl = "$updateUrl/all.zip?v=$baseVerCmp2$resourceVerCmp2"
                    useAllZip = true
                } else {
                    // upgrade.json maps a local resource version to a patch path; local 10 with
                    // {"10":"patch/10.zip"} gives updateUrl/patch/10.zip. A missing key, bad JSON
                    // or failed fetch leaves resZipUrl null and falls back to all.zip.
                    val upgradeUrl = String.format(Locale.ENGLISH,"%s/upgrade.json?rnd=%f", updateUrl, Math.random())
                    val upgradeJSON: String? = ReadUtil.readTextOrNotFound(upgradeUrl, 3)

                    if (upgradeJSON != null && upgradeJSON != "404") {
                        try {
                            val upgradeObj = JSONObject(upgradeJSON)
                            resZipUrl = String.format(Locale.ENGLISH,"%s/%s", updateUrl, upgradeObj.getString(resourceVerCmp1))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    if (resZipUrl == null) {
                        resZipUrl = "$updateUrl/all.zip?v=$baseVerCmp2$resourceVerCmp2"
                        useAllZip = true
                    }
                }
            }

            // Creates the per-config folder before any zip is written into it.
            val folder = File(dir)
            if (!folder.exists()) folder.mkdirs()

            // size.json holds byte counts keyed by "base", "all" and by local resource version for
            // patches. If the key for the chosen resource package is absent, resZipUrl is cleared
            // and the resource update is skipped. A fetch failure or parse error leaves both URLs
            // unchanged.
            if (baseZipUrl != null || resZipUrl != null) {
                val sizeJsonUrl = String.format(Locale.ENGLISH,"%s/size.json?rnd=%f", updateUrl, Math.random())
                val sizeJson: String? = ReadUtil.readTextOrNotFound(sizeJsonUrl, 3)
                if (sizeJson != null && sizeJson != "404") {
                    try {
                        val sizeObj = JSONObject(sizeJson)
                        val baseSizeStr = sizeObj.getString("base")
                        baseSize = Integer.parseInt(baseSizeStr)
                        if (useAllZip) {
                            if (sizeObj.has("all")) {
                                val allSizeStr = sizeObj.getString("all")
                                resourceSize = Integer.parseInt(allSizeStr)
                            } else {
                                resZipUrl = null
                            }
                        } else {
                            if (sizeObj.has(resourceVerCmp1)) {
                                val zipSizeStr = sizeObj.getString(resourceVerCmp1)
                                resourceSize = Integer.parseInt(zipSizeStr)
                            } else {
                                resZipUrl = null
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Base goes first; the resource package is installed only after base unpacked
            // successfully, since both use the same tmp.zip path.
            if (baseZipUrl != null) {
                Logger.v(tag(),"开始更新 baseZip")
                val tmpZipPath = "${dir}tmp.zip"
                val tmpZip = File(tmpZipPath)
                if (tmpZip.exists()) tmpZip.delete()

                downloadTotal = baseSize
                if (downloadTo(baseZipUrl!!, tmpZip)) {
                    // Unpacks into the folder holding tmp.zip, which is the per-config folder.
                    if (!unzip(tmpZip, tmpZip.parent + "/")) return activity.runOnUiThread(DownloadFailedTask(activity))
                    if (resZipUrl != null) {
                        installResZip(dir)
                    } else {
                        // Images are relocated only after the last package is unpacked, so the
                        // mappings see every file.
                        if (versionConfig != null) {
                            relocateImages()
                        }
                        launchGame()
                    }
                } else {
                    activity.runOnUiThread(DownloadFailedTask(activity))
                }
            } else if (resZipUrl != null) {
                Logger.v(tag(),"开始更新 resZip")
                installResZip(dir)
            } else {
                Logger.v(tag(),"最新资源文件，无需更新")
                launchGame()
            }
        }

        /**
         * Posts to the UI thread: hides the loading overlay, starts MainActivity with preloadPath
         * as an extra, turns off the transition animation and finishes the current activity.
         */
        fun launchGame() {
            activity.runOnUiThread(Runnable {
                loadingRel.visibility = View.GONE
                val i = Intent(activity, MainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.putExtra("preloadPath", preloadPath)
                activity.startActivity(i)
                activity.overridePendingTransition(0, 0)
                activity.finish()
            })
        }

        /**
         * Must be called before checkUpdate or any other method here, because they read the
         * lateinit fields it assigns.
         */
        fun setup(activity:Activity, preloadPath:String,loadingRel: RelativeLayout,loadingMsgTv: TextView,versionConfig: JSONObject, versionConfigObb: JSONObject?){
            this.activity = activity
            this.preloadPath = preloadPath
            this.loadingMsgTv = loadingMsgTv
            this.loadingRel = loadingRel
            this.versionConfig = versionConfig
            this.versionConfigObb = versionConfigObb

        }

        /**
         * Extracts every entry under dest and deletes the zip only after all entries succeed; on
         * the first error it closes the stream and returns false, leaving the zip in place.
         */
        fun unzip(zipFile: File, dest: String): Boolean {
            Logger.v(tag(),"开始解压更新的资源")
            try {
                // The canonical form resolves ".." and links so the containment check below
                // compares real paths.
                val destPath = File(dest).canonicalPath
                val fis = FileInputStream(zipFile.absolutePath)
                val zis = ZipInputStream(BufferedInputStream(fis))
                while (true) {
                    val ze = zis.nextEntry ?: break
                    try {
                        val zeName = ze.name
                        val file = File(dest + zeName)
                        val filePath = file.canonicalPath
                        // Entries whose canonical path leaves dest, for example "../x.txt", are
                        // skipped instead of written; dest itself is allowed.
                        if (filePath != destPath && !filePath.startsWith(destPath + File.separator)) {
                            continue
                        }
                        // Names ending in "/" are directory entries and only create folders.
                        if (zeName.endsWith("/")) {
                            file.mkdirs()
                        } else {
                            val data = ByteArray(4 * 1024)
                            val destFile = File(file.parent)
                            // Parent folders are created here because a file entry can appear
                            // before, or without, its directory entry.
                            if (!destFile.exists()) destFile.mkdirs()

                            val fos = FileOutputStream(file)
                            val output = BufferedOutputStream(fos, 4 * 1024)
                            var count: Int
                            // ZipInputStream.read returns bytes of the current entry only and -1
                            // at that entry's end.
                            while (zis.read(data, 0, 4 * 1024).also { count = it } != -1) {
                                output.write(data, 0, count)
                            }
                            output.flush()
                            output.close()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        zis.close()
                        return false
                    }
                }
                zis.close()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            Logger.v(tag(),"更新的资源解压结束")
            zipFile.delete()
            return true
        }

        /**
         * Precondition: resZipUrl is non-null, as set by checkUpdate. Downloads it to dir +
         * "tmp.zip", unpacks it next to itself, relocates images and launches the game.
         */
        fun installResZip(dir: String) {
            val tmpZipPath = dir + "tmp.zip"
            val tmpZip = File(tmpZipPath)

            // A leftover tmp.zip is removed first because downloadTo opens the file in append
            // mode.
            if (tmpZip.exists()) tmpZip.delete()

            downloadTotal = resourceSize
            if (downloadTo(resZipUrl!!, tmpZip)) {
                if (!unzip(tmpZip, tmpZip.parent + "/")) return activity.runOnUiThread(DownloadFailedTask(activity))
                if (versionConfig != null) {
                    relocateImages()
                }
                launchGame()
            } else {
                activity.runOnUiThread(DownloadFailedTask(activity))
            }
        }

        /**
         * Returns true only when the server answers 200 and the whole body is copied; any other
         * status or any exception gives false. Because the file is appended to, callers delete it
         * before calling.
         */
        fun downloadTo(url: String, destinationFile: File): Boolean {
            Logger.v(tag(),"更新资源路径: $url")
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            var urlConnection: HttpURLConnection? = null
            var success = true
            try {
                urlConnection = URL(url).openConnection() as HttpURLConnection
                val responseCode = urlConnection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.inputStream
                    outputStream = FileOutputStream(destinationFile, true)

                    val data = ByteArray(4 * 1024)
                    var count: Int
                    var downloadSize = 0
                    while (inputStream.read(data).also { count = it } != -1) {
                        outputStream.write(data, 0, count)
                        downloadSize += count
                        // Posts a ProgressRunnable with the running byte count after each chunk of
                        // up to 4 KB.
                        activity.runOnUiThread(ProgressRunnable(downloadSize))
                    }
                }
                else success = false
            } catch (e: Exception) {
                e.printStackTrace()
                success = false
            } finally {
                // Errors while closing are logged and do not change the result.
                try {
                    outputStream?.close()
                    inputStream?.close()
                    urlConnection?.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Logger.v(tag(),"更新的资源下载完成")
            return success
        }

        /**
         * Reads the app's versionCode from PackageManager and returns 0 if the lookup throws.
         */
        fun versionCode(activity: Activity): Int {
            var versionCode = 0
            try {
                val context = activity.applicationContext
                val manager = context.packageManager
                val info = manager.getPackageInfo(context.packageName, 0)
                versionCode = info.versionCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return versionCode
        }

        /**
         * Applies the path mappings to files under resource/assets/image and
         * resource/assets/image_merge of the current config folder, skipping either folder when it
         * is absent.
         */
        fun relocateImages() {
            val configOrigName = ReadUtil.baseUrlOf(SdkParams.getInstance()!!.baseUrl())
            var dir = preloadPath + configOrigName + "resource/assets"
            var imgDir = File(dir + "/image")
            if (imgDir.exists()){
                relocateDir(imgDir,dir)
            }
            imgDir = File(dir + "/image_merge")
            if (imgDir.exists()){
                relocateDir(imgDir,dir)
            }
        }

        /**
         * Recurses into subfolders. For each file, the key is its absolute path with dir removed,
         * so dir/image/a.png gives "/image/a.png". The key is looked up in versionConfig and then
         * in versionConfigObb; a non-empty mapping moves the file to dir plus the mapped value,
         * and unmapped files stay where they are.
         */
        fun relocateDir(imgDir: File, dir:String) {
            val fileList: Array<File> = imgDir.listFiles()!!
            for (file in fileList){
                if (file.isDirectory){
                    relocateDir(file,dir)
                }else{
                    val filePath = file.absolutePath.replace(dir,"")
                    if (versionConfig != null){
                        var fileReplaceMapped = versionConfig!!.optString(filePath, "")
                        if (fileReplaceMapped == "" && versionConfigObb != null){
                            fileReplaceMapped = versionConfigObb!!.optString(filePath, "")
                        }

                        if (fileReplaceMapped != ""){
                            val fileName = dir + fileReplaceMapped
                            // The target's parent folder is everything before the last "/" and is
                            // created if missing, so the rename has somewhere to land.
                            val parentPath = fileName.substring(0,fileName.lastIndexOf("/"))
                            val desFile = File(parentPath)
                            if (!desFile.exists()){
                                desFile.mkdirs()
                            }
                            file.renameTo(File(fileName))
                        }
                    }
                }
            }
        }
    }
}
