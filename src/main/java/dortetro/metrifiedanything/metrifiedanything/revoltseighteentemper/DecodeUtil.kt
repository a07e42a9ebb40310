/*
 * Unpacks encrypted game bundles from the APK assets into a local game directory under
 * preloadPath. decodeInfobs and decodeInfo each read a small "key|offset" asset, build asset names
 * by shifting letters and digits by offset, and pass each name to decryptAsset. decryptAsset XORs
 * the whole asset with the key bytes and hands the result to unzip. Whether a directory exists is
 * the only record of a finished extraction, so nested targets are tried only after their parent
 * succeeds. Exceptions are printed and swallowed, so callers get no result.
 */
package dortetro.metrifiedanything.metrifiedanything.revoltseighteentemper

import android.app.Activity
import dortetro.metrifiedanything.metrifiedanything.perceiveflatknee.SdkParams
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.ZipInputStream

class DecodeUtil {

    companion object {

        private val TAG = "DecodeUtil"


        fun decodeInfobs(activity: Activity, preloadPath: String) {

           try {
               // the asset holds "key|offset"
               val infobsStr = ReadUtil.readStream(activity.getAssets().open("game/infobs")) ?: return
               // All whitespace is removed before splitting, so "k | 3" becomes ["k", "3"]; any
               // other number of parts stops without extracting anything.
               val subPath = infobsStr.stripWhitespace().split("\\|".toRegex())
               if (subPath.size != 2) {
                   return
               }
               val key = subPath[0]
               // A non-numeric offset throws here, and the catch below ends the call with nothing
               // extracted; decodeInfo falls back to 0 instead.
               val offset = subPath[1].toInt()
               val byteKey = key.toByteArray(UTF_8)

               val gameDir = preloadPath + SdkParams.getInstance()!!.baseUrl().urlDirName()

               // The order matters: "/resource" must be extracted before "/resource/jsonBs", or
               // the nested directory would already make "/resource" exist and its extraction
               // would be skipped; for the same reason "/resource/jsonBs" waits for "/resource".
               if (decryptAsset(activity, "game/${"encbs/encrbs".caesarShift(offset)}", gameDir + "/resource", byteKey))
                   decryptAsset(activity, "game/${"encbs/encnbs".caesarShift(offset)}", gameDir + "/resource/jsonBs", byteKey)
               // The js bundle is tried whatever the resource extraction returned.
               decryptAsset(activity, "game/${"encbs/encsbs".caesarShift(offset)}", gameDir + "/js", byteKey)
           } catch (e: Exception) {
               e.printStackTrace()
           }
        }

        fun decodeInfo(activity: Activity, preloadPath: String) {
            try {
                // These defaults stay in use when readStream gives null or the content does not
                // split into exactly two parts; a missing asset instead throws and is caught
                // below.
                var key = "DragonBall"
                var offset = 0
                // the asset holds "key|offset"
                ReadUtil.readStream(activity.assets.open("game/info"))?.also {
                    it.stripWhitespace().split("\\|".toRegex()).also { subPath ->
                        if (subPath.size != 2) {
                            // This leaves only the lambda, so extraction goes on with the default
                            // key and offset.
                            return@also
                        }
                        key = subPath[0]
                        // An unparsable offset becomes 0, which leaves the asset names unshifted.
                        offset = try {
                            subPath[1].toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            0
                        }
                    }
                }
                val byteKey = key.toByteArray(UTF_8)

                //根路径
                val gameDir = preloadPath + SdkParams.getInstance()!!.baseUrl().urlDirName()

                //enc
                Logger.v(TAG, "开始解压js文件")
                // The js bundle does not depend on the resource bundle and is tried first.
                decryptAsset(activity, "game/${"enc/encs".caesarShift(offset)}", gameDir + "/js", byteKey)
                Logger.v(TAG, "开始解压resource文件")
                // "/resource" goes before "/resource/json" and "/resource/language", because an
                // existing directory is never extracted into again; they wait for "/resource".
                if (decryptAsset(activity, "game/${"enc/encr".caesarShift(offset)}", gameDir + "/resource", byteKey)) {
                    Logger.v(TAG, "开始解压json文件")
                    decryptAsset(activity, "game/${"enc/encn".caesarShift(offset)}", gameDir + "/resource/json", byteKey)
                    Logger.v(TAG, "开始解压language文件")
                    decryptAsset(activity, "game/${"enc/encl".caesarShift(offset)}", gameDir + "/resource/language", byteKey)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun String?.stripWhitespace(): String {
            // The "\\s*" branch also matches empty strings, and replacing those changes nothing,
            // so every whitespace character is removed and null becomes "".
            return this?.let { Regex("\\s*|\t|\r|\n").replace(it, "") } ?: ""
        }

        // Rotates lower-case letters, upper-case letters and digits by offset within their own range
        private fun String.caesarShift(offset: Int): String {
            fun shift(c: Char, start: Char, range: Int): Char {
                // With offset 3, 'y' gives (24 + 3) % 26 = 1, which is 'b'; with offset 5, '8'
                // gives (8 + 5) % 10 = 3, which is '3'; offset 0 returns the string unchanged.
                return ((c.toInt() - start.toInt() + offset) % range + start.toInt()).toChar()
            }
            return fold(StringBuilder()) { acc, it ->
                when (it) {
                    in 'a'..'z' -> shift(it, 'a', 26)
                    in 'A'..'Z' -> shift(it, 'A', 26)
                    in '0'..'9' -> shift(it, '0', 10)
                    else -> it
                }.let {
                    acc.append(it)
                }
            }.toString()
        }

        // Directory part of the URL, turned into a local relative path
        fun String.urlDirName(): String {
            // Everything up to and including the last '/' is kept, so a string with no '/' gives
            // "" because lastIndexOf returns -1 and -1 + 1 = 0.
            return substring(0, lastIndexOf('/') + 1).replace("://".toRegex(), "/").replace(":", "#0A")
        }

        private fun decryptAsset(activity: Activity, assetPath: String, dir: String, key: ByteArray): Boolean {
            val assets = activity.assets
            val dstFile = File(dir)
            // The directory is created before decrypting and removed again if this extraction
            // fails, so a later call tries it again. The result tells whether dir is there.
            if (dstFile.exists()) return true
            // The directory has to exist while unzip writes into it, because that is where the
            // entries are placed.
            dstFile.mkdirs()
            try {
                assets.open(assetPath).use {
                    // A null result becomes a NullPointerException, which is caught below, and the
                    // new directory is then deleted.
                    ReadUtil.readStreamBytes(it)!!.also {
                        // The buffer is decrypted in place, so the same array is then read as zip
                        // data.
                        ReadUtil.xorInPlace(it, key)
                        if (!unzip(it, dir)) dstFile.deleteRecursively()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dstFile.deleteRecursively()
            }
            return dstFile.exists()
        }

        /**
         * Returns false at the first entry that cannot be written; files already written stay in
         * dir, and decryptAsset then deletes the whole directory.
         */
        private fun unzip(zipInput: ByteArray, dir: String): Boolean {
            try {
                val dirPath = dir + "/"
                ByteArrayInputStream(zipInput).also {
                    ZipInputStream(it).apply {
                        var entry = nextEntry
                        while (entry != null) {
                            try {
                                // Entry names are joined to dir exactly as they appear in the
                                // archive.
                                val path = dirPath + entry.name
                                val dstFile = File(path)
                                if (entry.name.endsWith("/")) {
                                    dstFile.mkdirs()
                                } else {
                                    val data = ByteArray(4096)
                                    // Parent directories are created here because an archive may
                                    // list files without separate directory entries.
                                    val parentFile = File(dstFile.parent)
                                    if (!parentFile.exists()) {
                                        parentFile.mkdirs()
                                    }
                                    // Closing the BufferedOutputStream through use also closes
                                    // this FileOutputStream.
                                    FileOutputStream(dstFile).also {
                                        BufferedOutputStream(it, 4096).use {
                                            // This read belongs to the ZipInputStream that apply
                                            // receives, and it returns -1 at the end of the
                                            // current entry, not at the end of the archive.
                                            var count = read(data, 0, data.size)
                                            while (count != -1) {
                                                it.write(data, 0, count)
                                                count = read(data, 0, data.size)
                                            }
                                            it.flush()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                return false
                            }
                            entry = nextEntry
                        }
                    }.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }

    }

}
