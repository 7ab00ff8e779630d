/*
 * Asks the server whether a patch archive is active, then either turns the feature off or
 * downloads the archive and unpacks it. The off path cancels any running download, stores
 * conch_on=false and deletes the whole download folder. The on path stores conch_on=true and
 * checks for a cached <md5>.zip. Without a valid cache it downloads the archive to a temp file,
 * renames it, checks its MD5 and unzips it into a folder named by the MD5. setContext must be
 * called before any path that reaches getDownloadDir. The shared flags downloading and
 * stopRequested coordinate the request callback with the OkHttp read loop.
 */
package com.alletia.flutter.engine

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.resources.ConchSwitch
import com.alletia.meemo.utils.FileUtils
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import crashreport.CrashReporter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ConchDownloader {
    /**
     * Read by getDownloadDir. If setContext has not run, that read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Baseline for every reported duration. startDownload and unzip reset it, but getPatchInfo
     * does not. So the get_conch_info duration is measured from object load or from the last
     * download or unzip start.
     */
    private var lastStartTime = System.currentTimeMillis()
    /**
     * Lets only one download run at a time. It is set before enqueue and cleared in every exit
     * path of the response callback. Volatile: the callback runs on OkHttp's thread.
     */
    @Volatile
    private var downloading = false
    /**
     * Polled once per chunk by the read loop. cancelDownload only sets it while a download is
     * running. Volatile: set on the network callback's thread while the read loop polls it.
     */
    @Volatile
    private var stopRequested = false

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Returns at once; all work happens in the network callback. Nothing is fetched unless
     * ConchSwitch reports release mode.
     */
    fun getPatchInfo() {
        if (!ConchSwitch.isConchRelease) {
            TLog.i(
                "ConchDownloader",
                "non conch mode, version: " + UserMgr.getInstance().appVersion
            )
            return
        }

        try {
            CoreNet.getInstance()
                .request("config/client_version_update", null, object : INetCallback<PatchInfo?> {
                    override fun onResult(code: Int, msg: String, info: PatchInfo?) {
                        ReportUtil.reportEvent(
                            "ei", HashMap<String, String>().apply {
                                put("name", "get_conch_info")
                                put("duration", (System.currentTimeMillis() - lastStartTime).toString())
                                // Reports 0 only when code is 0, info is present and the URL is
                                // non-empty. For example, code 0 with an empty URL reports -1001,
                                // and the same reply then takes the disable path below.
                                put("code", (if (code == 0 && info != null && info.fileUrl.isNotEmpty()) 0 else -1001).toString())
                                put("desc", msg)
                                // With null info this records the literal string "null".
                                put("extra", info?.fileUrl.toString())
                            }
                        )

                        TLog.d("ConchDownloader", "conch update data: " + info)
                        if (info == null) {
                            TLog.e(
                                "ConchDownloader",
                                "get patch file error:code:" + code + " msg:" + msg
                            )
                            return
                        }

                        // cancelDownload only raises a flag, so a running read loop stops at its
                        // next chunk.
                        if (info.shouldRollbackFlag || info.fileUrl.isEmpty()) {
                            TLog.e("ConchDownloader", "disable conch")
                            cancelDownload()
                            MMKVUtil.encodeBool("conch_on", false)
                            // 禁用后清理旧文件
                            getDownloadDir()?.let { FileUtils.deleteFile(File(it)) }
                            return
                        }
                        MMKVUtil.encodeBool("conch_on", true)

                        // A reply that comes while a download runs is dropped, not queued. A later
                        // getPatchInfo call must fetch it again.
                        if (!downloading) {
                            startDownload(info)
                        } else {
                            TLog.d(
                                "ConchDownloader",
                                "now is DownLoading, wait current task finish"
                            )
                        }
                    }
                })
        } catch (e: Throwable) {
            e.printStackTrace()
            CrashReporter.reportException("ConchDownloader_getPatchInfo", e)
        }
    }

    private fun startDownload(info: PatchInfo) {
        // Resets the timer for conch_downloaded, which is reported from the callback.
        lastStartTime = System.currentTimeMillis()
        val downloadDir = getDownloadDir()
        if (downloadDir == null) {
            TLog.i("ConchDownloader", "storage available but download path return null")
            return
        }
        val outFile = File(downloadDir, info.md5 + ".zip")
        val cacheValid = File(downloadDir, info.md5).exists()
        // && short-circuits, so the costly MD5 read runs only after the file exists and its length
        // matches. cacheValid only checks that the unpacked folder exists; isUnzipped inside unzip
        // checks the marker files.
        if (outFile.exists() && outFile.length() == info.fileSize && checkMd5(
                outFile, info
            ) && cacheValid
        ) {
            TLog.i("ConchDownloader", "conch file already downloaded")
            info.zipPath = outFile.absolutePath
            // The cache path ignores unzip's result and leaves conch_on as set before this call.
            unzip(info)
            return
        }
        TLog.i(
            "ConchDownloader",
            "start download conch file cacheValid: $cacheValid outFile len:${outFile.length()}"
        )
        outFile.parentFile?.mkdirs()
        val request = Request.Builder().url(info.fileUrl).build()
        // 清理历史文件
        cleanStalePatches(info.md5)

        // Set before enqueue so a second getPatchInfo reply sees it. stopRequested is cleared so
        // an earlier cancel cannot stop this download.
        downloading = true
        stopRequested = false
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloading = false
                reportDownloaded(-1, "net or api err")
                TLog.i("ConchDownloader", "OkHttpClient request onFailure")
            }

            override fun onResponse(call: Call, response: Response) {
                TLog.i(
                    "ConchDownloader",
                    "onResponse : " + response.code + "  tid: " + Thread.currentThread().id
                )
                val content = ByteArray(4096)
                var temp: File? = null
                var output: BufferedOutputStream? = null
                var stream: InputStream? = null
                try {
                    // The temp file sits in the same folder as outFile, so renameTo stays on one
                    // filesystem. A partial download never appears under the final name.
                    temp = File.createTempFile("conch", ".zip", outFile.parentFile)
                    output = BufferedOutputStream(FileOutputStream(temp))
                    stream = response.body?.byteStream()

                    // A null body throws a NullPointerException here, which the catch below
                    // reports with code -2.
                    var len = stream!!.read(content)
                    var sum = len
                    while (len != -1) {
                        // When a stop is requested, the return still runs the finally block, which
                        // clears downloading and closes the response and output.
                        if (!stopRequested) {
                            output.write(content, 0, len)
                            len = stream.read(content)
                            sum += len
                        } else {
                            TLog.d("ConchDownloader", "download task is stopped")
                            downloading = false
                            return
                        }
                    }
                    output.flush()
                    val renamed = temp.renameTo(outFile)
                    // Reports 0 if the rename worked and 1 if it failed. The MD5 check below still
                    // reads outFile either way.
                    reportDownloaded(if (renamed) 0 else 1, "")
                    TLog.d(
                        "ConchDownloader",
                        "renameSuc: " + renamed + " sum:" + sum + " outFile:" + outFile + " tmpFile:" + temp
                    )
                    if (checkMd5(outFile, info)) {
                        TLog.i("ConchDownloader", "download assets file finished, unziping...")
                        info.zipPath = outFile.absolutePath
                        val unzipped = unzip(info)
                        TLog.i("ConchDownloader", "unzip result:" + unzipped)
                        // conch_on follows the unzip result, but conch_md5 is stored even when
                        // unzipping fails.
                        MMKVUtil.encodeBool("conch_on", unzipped)
                        MMKVUtil.encodeString("conch_md5", info.md5)
                    } else {
                        TLog.i(
                            "ConchDownloader", "download assets file finished, but md5 not match"
                        )
                        outFile.delete()
                    }
                } catch (e: Throwable) {
                    TLog.e("ConchDownloader", "download err", e)
                    downloading = false
                    // desc joins the HTTP code and the message with no separator, for example 200
                    // and "timeout" become "200timeout".
                    reportDownloaded(-2, "${response.code}${e.message}")
                } finally {
                    // Runs on every exit, including the early stop return, so no path leaves
                    // downloading stuck at true.
                    downloading = false
                    try {
                        response.close()
                        output?.close()
                    } catch (e: Throwable) {
                        TLog.e("ConchDownloader", "io close stream err", e)
                    }
                }
            }
        })
    }

    private fun getDownloadDir(): String? {
        // getExternalFilesDir returns null when shared storage is not available. Callers treat
        // null as "no download location".
        val file = context.getExternalFilesDir("conch") ?: return null
        return file.absolutePath
    }

    /**
     * Creates the folder if it is missing and returns its absolute path.
     */
    private fun getPatchDir(md5: String): String? {
        val dir = File(getDownloadDir(), md5)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }

    private fun checkMd5(file: File, info: PatchInfo?): Boolean {
        val md5 = FileUtils.getFileMd5(file)
        // An exact string comparison, so the case of the stored hash must match FileUtils' output.
        return info?.md5 != null && info.md5 == md5
    }

    private fun isUnzipped(patchInfo: PatchInfo): Boolean {
        val file = File(getPatchDir(patchInfo.md5))
        // A patch counts as unpacked only when both marker files exist in its MD5 folder.
        return file.exists() && File(file, "conch_result_main.dat").exists() && File(
            file, "page_config.json"
        ).exists()
    }

    private fun cleanStalePatches(activeMd5: String) {
        try {
            val root = getDownloadDir()
            if (root == null) {
                TLog.e("ConchDownloader", "clean stale patch failed, download path return null")
                return
            }
            val files = File(root).listFiles()
            if (files == null) {
                TLog.e("ConchDownloader", "clean stale patch failed, files return null")
                return
            }
            for (file in files) {
                // Keeps entries whose path ends with the active MD5, with that MD5 plus ".zip",
                // with "debug" or with ".json". For active "abc", ".../abc" and ".../abc.zip"
                // stay, while ".../old.zip" and leftover conch*.zip temp files are deleted.
                if (file.absolutePath.endsWith(activeMd5)) continue
                if (file.absolutePath.endsWith(activeMd5 + ".zip")) continue
                if (file.absolutePath.endsWith("debug")) continue
                if (file.absolutePath.endsWith(".json")) continue
                TLog.d("ConchDownloader", "delete stale file " + file.absolutePath)
                FileUtils.deleteFile(file)
            }
        } catch (e: Throwable) {
            TLog.e("ConchDownloader", "clean stale patch failed", e)
        }
    }

    private fun reportDownloaded(code: Int, desc: String) {
        ReportUtil.reportEvent(
            "ei", mapOf(
                "name" to "conch_downloaded",
                "duration" to (System.currentTimeMillis() - lastStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc
            )
        )
    }

    private fun reportUnzipped(code: Int, desc: String) {
        ReportUtil.reportEvent(
            "ei", mapOf(
                "name" to "conch_unzip",
                "duration" to (System.currentTimeMillis() - lastStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc
            )
        )
    }

    private fun cancelDownload() {
        TLog.d("ConchDownloader", "try to stop download task")
        // Does nothing when no download is running, so a stale stop cannot cancel the next
        // download.
        if (downloading) {
            stopRequested = true
        }
    }

    private fun unzip(patchInfo: PatchInfo): Boolean {
        // Closed in finally on every path; closing the archive also closes its entry streams.
        var zipFile: ZipFile? = null
        var out: FileOutputStream? = null
        try {
            // An already unpacked patch returns true without a conch_unzip report.
            if (isUnzipped(patchInfo)) {
                TLog.e("ConchDownloader", "conch unzipped, skip")
                return true
            }
            // ===== 解压 md5_dest_dir文件夹 =====
            lastStartTime = System.currentTimeMillis()
            val fileDir = getPatchDir(patchInfo.md5)
            if (fileDir == null) {
                TLog.e("ConchDownloader", "assets file download but unzip path return null")
                return false
            }
            val dir = File(fileDir) // 最终解压过去的目的地

            // Deletes the folder and recreates it, so files from an earlier partial extraction
            // never mix with this one.
            FileUtils.deleteFile(dir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            TLog.i("ConchDownloader", "start unzip file " + patchInfo.zipPath + " ...")
            zipFile = ZipFile(patchInfo.zipPath) // 打开压缩包
            val entries = zipFile.entries()
            var ze: ZipEntry
            val buffer = ByteArray(2048)

            var err = false
            var errMsg = ""

            while (entries.hasMoreElements()) {
                // ZipEntry，为压缩包中的每一个实体，
                // 如文件夹，文件，但注意到： ZipEntry 不等于文件

                ze = entries.nextElement()

                // Entries with empty names and __MACOSX entries are skipped and never written.
                if (ze.name.isEmpty() || ze.name.contains("__MACOSX")) {
                    continue
                }
                val newFile = File(fileDir, ze.name) // 创建目的地文件，我们的目的是把压缩包里面的文件解压到磁盘
                if (!ze.isDirectory) {
                    // 校验解压目标在目录内，防止路径穿越
                    val tgt = File(fileDir, ze.name).canonicalPath
                    // The trailing separator stops a sibling folder with the same prefix from
                    // passing. An entry like "../x" resolves outside the folder and throws; the
                    // outer catch reports -2 and returns false.
                    if (tgt.startsWith(dir.canonicalPath + File.separator)) {
                        val input = zipFile.getInputStream(ze)
                        val bufferedIn = BufferedInputStream(input)
                        // Parent folders are created here, as archives may list no directory entries.
                        newFile.parentFile?.mkdirs()
                        out = FileOutputStream(newFile) // 创建一个文件输出流，指向目的地文件
                        var c: Int
                        while ((bufferedIn.read(buffer).also { c = it }) != -1) {
                            out.write(buffer, 0, c)
                        }
                        out.flush()

                        // A failure while closing stops the loop, and the method then reports -1
                        // and returns false.
                        try {
                            bufferedIn.close()
                            out.close()
                            input.close()
                        } catch (e: Throwable) {
                            TLog.e("ConchDownloader", "unzip err", e)
                            err = true
                            errMsg = e.message ?: ""
                            break
                        }
                    } else {
                        throw SecurityException("Illegal this: " + ze.name)
                    }
                } else {
                    newFile.mkdirs()
                }
            }
            reportUnzipped(if (err) -1 else 0, "")
            if (err) {
                TLog.e("ConchDownloader", "unzip err: $errMsg")
                return false
            } else {
                TLog.i("ConchDownloader", "unzip file done")
                return true
            }
        } catch (e: Throwable) {
            reportUnzipped(-2, e.message ?: "")
            TLog.e("ConchDownloader", "unzip assets file err: ", e)
            return false
        } finally {
            // out holds only the last entry's stream, which is already closed on normal paths.
            // This close covers streams left open by an exception.
            out?.close()
            zipFile?.close()
        }
    }
}
