/*
 * Extracts the app's OBB archive into a destination folder once, showing a loading overlay and
 * percentage progress on the UI thread. setUp must run first, because it fills the lateinit fields
 * that unzipObbIfNeeded and isDone read: the destination, the views, and the archive's name and
 * location. A marker file in the destination records a finished extraction, so later calls skip
 * the work. The companion keeps one shared instance.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.TextView
import com.shiba.fafafa.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class ObbUnzipper {
    private lateinit var obbPath: String
    private lateinit var obbFileName: String
    private lateinit var destPath: String
    lateinit var loadingMsgTv: TextView
    lateinit var activity: Activity
    private lateinit var loadingRel: RelativeLayout

    /**
     * Returns this so calls can chain. If reading the package info throws, the exception is only
     * printed and the archive name and path are left unassigned.
     */
    fun setUp(destPath: String, activity: Activity, loadingRel: RelativeLayout, loadingMsgTv: TextView, sdkName: String): ObbUnzipper {
        try {
            this.destPath = destPath
            this.activity = activity
            this.loadingRel = loadingRel
            this.loadingMsgTv = loadingMsgTv
            val name = activity.application.packageName
            val context = activity.applicationContext
            val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // With versionCode 7 and package a.b, this yields main.7.a.b.obb.
            obbFileName = "main.${versionCode}.$name.obb"
            
            obbPath = context.obbDir.absolutePath
        }catch (e: Exception){
            e.printStackTrace()
        }

        return this
    }

    fun unzipObbIfNeeded() {
        val doneFile = File("$destPath/${obbFileName}.done")
        val obbFile = File("$obbPath/${obbFileName}")
        // Runs only when no marker exists yet and the archive is present; otherwise it returns at
        // once without touching the views.
        if (!doneFile.exists() && obbFile.exists()) {
            activity.runOnUiThread {
                loadingRel.visibility = RelativeLayout.VISIBLE
                loadingMsgTv.text = activity.resources.getString(R.string.decompressing)
            }
            val srcPath = obbFile.absolutePath
            var inputStream: ZipInputStream
            // 统计解压后的总大小，用于计算进度
            var archiveSize = 0L
            try {
                // Sums the uncompressed size of every entry from the archive's directory, so that
                // progress can be shown as a share of the total.
                val zipFile = ZipFile(srcPath)
                val entryList =  zipFile.entries()
                while (entryList.hasMoreElements()) {
                    val entry = entryList.nextElement()
                    archiveSize = archiveSize + entry.size
                }
                zipFile.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var isFailed = false
            try {
                inputStream = ZipInputStream(BufferedInputStream(
                        FileInputStream(obbFile.absolutePath)))
                var totalReadSize = 0L
                while (true) {
                    val zipEntry: ZipEntry = inputStream.nextEntry ?: break
                    try {
                        val fileName: String = zipEntry.name
                        // Entries with a .. path segment are skipped without being written, and
                        // the following nextEntry call moves the stream past their data.
                        if (!staysInsideDest(fileName)) {
                            continue
                        }
                        val extractFile = File(destPath, fileName)
                        // Names ending in a slash are directories, so only the folder is created.
                        if (fileName.endsWith("/")) {
                            extractFile.mkdirs()
                            continue
                        }
                        val BUFFER_SIZE = 4096
                        var read = 0
                        val buffer = ByteArray(BUFFER_SIZE)
                        val parent = File(extractFile.parent)
                        if (!parent.exists()) {
                            parent.mkdirs()
                        }
                        val bos = BufferedOutputStream(FileOutputStream(extractFile), BUFFER_SIZE)
                        while (inputStream.read(buffer, 0, BUFFER_SIZE).also { read = it } != -1) {
                            totalReadSize = totalReadSize + read
                            // For example, with a total of 8192 bytes, reading the first 4096
                            // gives 4096 * 100 / 8192 = 50.
                            val progress = ((totalReadSize * 100) / archiveSize).toInt()
                            activity.runOnUiThread(ProgressUpdater(this, progress))
                            bos.write(buffer, 0, read)
                        }
                        bos.flush()
                        bos.close()
                    }catch (e: Exception){
                        // A failure while writing any entry marks the run as failed and stops
                        // reading the remaining entries.
                        isFailed = true
                        e.printStackTrace()
                        break
                    }
                }
                inputStream.close()
                if(!isFailed){
                    obbFile.delete()
                }
            } catch (e: Exception) {
                isFailed = true
                e.printStackTrace()
            }
            if (!isFailed) try {
                // Created only after every entry was written; from then on later calls and isDone
                // treat the work as finished, and after a failure the next call extracts again.
                doneFile.createNewFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    companion object {
        var instance: ObbUnzipper? = null

        /**
         * On the first call, creates the instance under a lock on the class; later calls return
         * the same object.
         */
        fun get(): ObbUnzipper {
            if (instance == null) {
                synchronized(ObbUnzipper::class.java) {
                    if (instance == null) {
                        instance = ObbUnzipper()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Reports whether the marker written after a successful extraction exists; setUp must have run
     * first.
     */
    fun isDone(): Boolean {
        var doneFile = File("$destPath/${obbFileName}.done")
        return doneFile.exists()
    }

    /**
     * Returns false when any segment, split on / or \, is exactly .., as in a/../b, while a..b/c
     * passes.
     */
    private fun staysInsideDest(entryName: String): Boolean {
        return entryName.split('/', '\\').none { it == ".." }
    }
}
