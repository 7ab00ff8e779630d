/*
 * Downloads, verifies and unpacks a zipped Flutter package of assets and snapshot files into app
 * storage, then hands its local path to listeners. A call to assembleAssets goes through
 * fetchAssetsInfo, which reads package metadata, then downloadAssetsFile, which resumes a ranged
 * HTTP download handled by DownloadCallback. The download is checked by size and MD5, then
 * unzipAssetsFile unpacks it, and finishWithResult posts the outcome to listeners on the main
 * thread. State is shared through the singleton's mutable fields (loading, cancelled, assetsInfo)
 * and through MMKV keys: the installed package MD5, one unzip path per app version, switches
 * copied from the server's ext JSON, and counters. Failed requests and downloads retry through
 * delayed main-looper Handler messages with exponential backoff. assembleAssets must run first
 * because it sets the Context that the path helpers use.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.AppInfoUtils
import com.alletia.meemo.utils.FileUtils
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.Const
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import storage.StorageUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.reflect.Type
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Single process-wide instance reached through getInstance. Its fields are touched from the main
 * thread, the CoreNet callback thread and OkHttp callback threads.
 */
class AssetsLoader private constructor() {
    companion object {
        /**
         * One client, built on the first download and shared by every later download.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient()
        }

        /**
         * SingletonHolder is initialised on first access, so the instance is created lazily by JVM
         * class initialisation.
         */
        fun getInstance(): AssetsLoader {
            return SingletonHolder.instance
        }
    }

    private object SingletonHolder {
        val instance: AssetsLoader = AssetsLoader()
    }

    /**
     * True from the start of a fetch or download until a finish, a give-up or a stop.
     * assembleAssets checks it so a second caller's listener waits on the running load instead of
     * starting another.
     */
    private var loading = false
    /**
     * Set by cancelDownload and stopDownloadWhenGameStart. The download loop checks it per chunk,
     * and finishWithResult turns a success into -1007. It is cleared by assembleAssets and
     * downloadAssetsFile.
     */
    private var cancelled = false
    /**
     * Latest server metadata, replaced (even by null) on every fetch result. The download and
     * unzip code reads it with !!, so those paths require a successful fetch first.
     */
    private var assetsInfo: AssetsInfo? = null
    /**
     * Set only by assembleAssets. getUnzipOutputPath checks isInitialized, while the other path
     * and space helpers use it directly.
     */
    private lateinit var context: Context
    /**
     * Callers waiting on the current load. They are notified once and cleared inside the
     * main-thread post in finishWithResult.
     */
    private var listeners: MutableList<AssetsLoadListener> = mutableListOf()
    /**
     * Reset per assembleAssets; it is the base for the durations in the loaded, stop and user-exit
     * events.
     */
    private var startTime = 0L
    /**
     * Reset by assembleAssets, downloadAssetsFile and unzipAssetsFile, so the get-info, downloaded
     * and unzip events each measure from the latest of these.
     */
    private var downloadStartTime = 0L
    /**
     * Backoff exponent for download retries. It is reset only in assembleAssets, so a retry that
     * succeeds does not lower it.
     */
    private var retryCount = 0
    /**
     * Backoff exponent for metadata request retries, reset only in assembleAssets.
     */
    private var requestRetryCount = 0
    /**
     * Taken from the last assembleAssets call; while true, reportAssetsLoaded sends nothing.
     */
    private var preDownload = false

    /**
     * Runs delayed retries on the main thread and carries listener callbacks. Each retry starter
     * removes its own pending message first, so at most one retry of each kind is queued.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == requestRetryWhat) {
                fetchAssetsInfo()
            } else if (msg.what == downloadRetryWhat) {
                downloadAssetsFile()
            }
        }
    }
    /**
     * Message codes that tell the handler which step to restart.
     */
    private var downloadRetryWhat: Int = 101
    private var requestRetryWhat: Int = 102

    /**
     * Reuses a leftover zip that already matches, otherwise starts or resumes the HTTP download.
     * The download finishes asynchronously in DownloadCallback.
     */
    private fun downloadAssetsFile() {
        TLog.i("AssetsLoader", "start downloadAssetsFile")
        // Drops a queued retry so that a direct call and a delayed one cannot both start a
        // download.
        handler.removeMessages(downloadRetryWhat)
        loading = true
        // Clears any earlier cancel, so a retry firing after stopDownloadWhenGameStart or
        // cancelDownload cannot happen because both remove the messages first.
        cancelled = false

        // checkAssetsInfoValid already reports -1001 to listeners, so this only returns.
        if(!checkAssetsInfoValid()) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error $assetsInfo")
            return
        }

        // 开始下载
        downloadStartTime = System.currentTimeMillis()
        val downloadPath = getZipDownloadPath() ?: run {
            finishWithResult(-1003, "storage available but download path return null", null)
            return
        }

        val file = File(downloadPath)
        // Copies the ext switches into MMKV before any download. isPackageComplete,
        // scheduleDownloadRetry, assembleAssets and getAssetsInfo read them later. A missing ext
        // value is stored as 0, and only 1 counts as on. Once this runs, a missing
        // retryDownloadMaxCount is stored as 0 and replaces the defaults of 5 and 10 in the retry
        // methods.
        assetsInfo?.let {
            MMKVUtil.encodeInt("dartVmLeakSwitch", it.extObj?.dartVmLeakSwitch ?: 0)
            MMKVUtil.encodeBool("preDownloadSubPackage", (it.extObj?.preDownloadSubPackage ?: 0) == 1)
            MMKVUtil.encodeBool("stopDownloadWhenGameStart", (it.extObj?.stopDownloadWhenGameStart ?: 0) == 1)
            MMKVUtil.encodeBool("stopDownloadWhenUserClose", (it.extObj?.stopDownloadWhenUserClose ?: 0) == 1)
            MMKVUtil.encodeInt("preDownloadMaxCount", it.extObj?.preDownloadMaxCount ?: 0)
            MMKVUtil.encodeInt("retryDownloadMaxCount", it.extObj?.retryDownloadMaxCount ?: 0)
            MMKVUtil.encodeInt("separateSo", it.extObj?.separateSo ?: 0)
            MMKVUtil.encodeInt("separateAssets", it.extObj?.separateAssets ?: 0)
        }

        // 优先校验已存在文件的MD5是否正确
        if (file.exists() && file.length() == (assetsInfo?.fileSize ?: 0).toLong() && checkFileMd5(file)) {
            // A leftover zip whose length equals fileSize and whose hash matches skips the
            // network. For example, fileSize 10000 and a 10000-byte file with the right MD5 go
            // straight to unzipping.
            TLog.i("AssetsLoader", "assets file already downloaded")
            assetsInfo!!.localZipPath = downloadPath
            // 保存assets，表明下载成功并且保存到本地
            unzipAssetsFile()
            return
        }
        assetsInfo?.fileUrl?.let {
            if(it.isNotEmpty()) {
                TLog.i("AssetsLoader", "start downloadAssetsFile url not empty")
                file.parentFile?.mkdirs()
                // 支持断点续传
                val startIndex = Ref.LongRef()
                if (file.exists()) {
                    // The length of a partial file is the resume offset.
                    startIndex.element = file.length()
                }
                val increased = Ref.IntRef()
                // Progress starts at the bytes already on disk, so listeners see the position in
                // the whole file.
                increased.element = startIndex.element.toInt()
                // "rwd" makes each write of file content reach storage synchronously.
                val outFile = RandomAccessFile(file, "rwd")
                TLog.i("AssetsLoader", "start downloadAssetsFile startIndex : ${startIndex.element}")
                val fileSize = assetsInfo!!.fileSize
                // With 3000 bytes on disk and fileSize 10000 the header is "bytes=3000-9999", and
                // with no file it is "bytes=0-". A file that already holds fileSize bytes but
                // failed the hash asks for bytes=10000-9999, which the callback handles under 416.
                val rangeHeader = if (startIndex.element > 0L) "bytes=${startIndex.element}-${fileSize - 1}" else "bytes=0-"
                var request = Request.Builder().header("RANGE", rangeHeader).url(it).build()
                // The response arrives on an OkHttp thread; this method returns with loading still
                // true.
                httpClient.newCall(request).enqueue(
                    DownloadCallback(outFile, this, startIndex, increased, file, downloadPath)
                )
                return
            }
        }
        TLog.e("AssetsLoader", "downloadAssetsFile file url is empty")
        // Reached only when fileUrl is null or empty at this point.
        finishWithResult(-1002, "asset url is empty", null)
    }



    /**
     * Requests the package metadata through CoreNet. The callback runs off the main thread and may
     * go on directly into download and unzip work.
     */
    private fun fetchAssetsInfo() {
        loading = true
        handler.removeMessages(requestRetryWhat)
        CoreNet.getInstance().request(
            "config/get_client_framework",
            null,
            object : INetCallback<AssetsInfo> {
                override fun onResult(code: Int, msg: String, assetsInfo: AssetsInfo?) {
                    // Stored before any checks, so the report and the MD5 comparisons below
                    // already see the new metadata.
                    this@AssetsLoader.assetsInfo = assetsInfo
                    // Sent for every result, including failures, before branching.
                    reportAssetsInfoConditionally(code, msg, assetsInfo?.md5)
                    if (code == 0 && assetsInfo != null) {
                        TLog.i("AssetsLoader", "get assets info suc: $assetsInfo")
                        // ext is a JSON string parsed into Ext. Without it the download switches
                        // and package layout are unknown, so the load fails with -1001 and is not
                        // retried.
                        if (assetsInfo.ext != "" && assetsInfo.ext != null) {
                            try {
                                val type: Type = object : TypeToken<Ext>() {}.type
                                val ext: Ext = Gson().fromJson(assetsInfo.ext, type)
                                this@AssetsLoader.assetsInfo!!.extObj = ext
                                // Must run after the new MD5 is stored at 150 and before unzipping
                                // saves it as subPackageMD5, otherwise the change would not be
                                // seen.
                                updateConfigOnVersionChange()
                                // Nothing to download when the unpacked package is complete and
                                // its MD5 matches the server. Listeners are not notified on this
                                // path.
                                if (!isSubPackageMd5Changed() && isPackageComplete()) {
                                    loading = false
                                    return
                                }
                                downloadAssetsFile()
                            } catch (t: Throwable) {
                                finishWithResult(-1001, "parse ext error($t)", null)
                                TLog.e("AssetsLoader", "parse ext exception: $t")
                            }
                        } else {
                            TLog.e("AssetsLoader", "ext is null")
                            finishWithResult(-1001, "ext is null", null)
                        }
                    } else {
                        TLog.e("AssetsLoader", "get assets info with err: $code $msg")
                        // Listeners get the failure now and are cleared, so a later retry that
                        // succeeds reaches only listeners added after this.
                        finishWithResult(-1001, "get asset failed($code)", null)
                        scheduleRequestRetry()
                    }
                }
            },
            true,
            // Off the main thread: an already downloaded zip is hashed and unzipped from here.
            callbackOnMainThread = false
        )
    }

    /**
     * The file name is the URL text after the last "/", so a URL ending in /a.zip gives
     * root/zip/<REVISION>_a.zip. External storage is used when its free space exceeds fileSize,
     * internal storage otherwise. fileUrl is read with !!, so checkAssetsInfoValid must pass
     * first.
     */
    private fun getZipDownloadPath(): String? {
        val link = assetsInfo!!.fileUrl!!
        val fileName = link.substring(link.lastIndexOf("/") + 1)
        var rootPath: String? = null
        if (hasEnoughExternalSpace(1)) {
            rootPath = context.getExternalFilesDir("assets")?.absolutePath
        }
        if (rootPath == null) {
            rootPath = StorageUtils.getInternalPath(context)
        }
        TLog.i("AssetsLoader", "getZipDownloadPath $rootPath")
        return "$rootPath${File.separator}zip${File.separator}${Const.REVISION}_${fileName}"
    }

    /**
     * Returns null only when context was never set, or when external storage is chosen and
     * getExternalFilesDir returns null. Internal storage is chosen when it has more than twice
     * fileSize free, leaving room for the zip and its contents. The last path segment is the CPU
     * architecture, which getLocalAssetsPath relies on.
     */
    private fun getUnzipOutputPath(): String? {
        if (!::context.isInitialized) return null
        var rootPath: String? = if (hasEnoughInternalSpace(2)) {
            StorageUtils.getInternalPath(context)
        } else {
            context.getExternalFilesDir("assets")?.absolutePath
        }
        TLog.i("AssetsLoader", "getUnzipOutputPath $rootPath")
        rootPath ?: return null

        return "$rootPath${File.separator}meemo_assets${File.separator}${AppInfoUtils.getCpuArch()}"
    }

    /**
     * The key is per app version and its value is the unzip directory. After an app update the new
     * key is empty, so the package counts as not unpacked. Keys of other versions are removed in
     * unzipAssetsFile's finally block.
     */
    private fun getUnzippedVersionKey(): String {
        var version: String = UserMgr.getInstance().appVersion
        return "${version}_version_unzipped"
    }

    /**
     * The file is hashed before the null check. There is no match when the server gave no MD5.
     */
    private fun checkFileMd5(file: File): Boolean {
        val fileMd5 = FileUtils.getFileMd5(file)
        assetsInfo?.md5 ?: return false
        return assetsInfo!!.md5 == fileMd5
    }

    /**
     * Looks only at top-level names in the unpacked directory, not at their contents, and returns
     * false when no path is known.
     */
    private fun isPackageComplete() : Boolean {
        val path = getLocalAssetsPath()
        if(path.isEmpty()) {
            return false
        }
        // Written by downloadAssetsFile from the last ext and 0 when never set.
        val pkgContainsSoPart = MMKVUtil.decodeInt("separateSo", 0) == 1
        val pkgContainFlutterAssets = MMKVUtil.decodeInt("separateAssets", 0) == 1

        val localDir = File(path)
        val files = localDir.listFiles() ?: return false
        var foundAssets = false
        var foundSoSnapshot = false
        files.forEach {
            if(it.name == "flutter_assets") {
                foundAssets = true
            }
            if(it.name == "VmSnapshotData.dat" || it.name == "IsolateSnapshotData.dat") {
                foundSoSnapshot = true
            }
        }
        TLog.i("AssetsLoader","pkgContainsSoPart: $pkgContainsSoPart pkgContainFlutterAssets:$pkgContainFlutterAssets" +
                " foundAssets:$foundAssets foundSoSnapshot:$foundSoSnapshot")
        // For example, separateSo=1 and separateAssets=0 need only a snapshot .dat file. With
        // neither flag at 1 the package never counts as complete, so every fetch leads to a
        // download.
        if (pkgContainsSoPart && pkgContainFlutterAssets) { // 完整包
            return foundAssets && foundSoSnapshot
        } else if (pkgContainFlutterAssets) { // assets
            return foundAssets
        } else if (pkgContainsSoPart) { // so
            return foundSoSnapshot
        } else { // unknown
            return false
        }
    }

    /**
     * Compares free bytes with fileSize × sizeFactor. With fileSize 0, or no metadata, any
     * positive free space passes.
     */
    private fun hasEnoughExternalSpace(sizeFactor: Int): Boolean {
        val  minSpace = assetsInfo?.fileSize ?: 0
        val externalDir = context.getExternalFilesDir(null)
        return AppInfoUtils.getAvailableSize(externalDir?.absolutePath) > minSpace * sizeFactor
    }

    private fun hasEnoughInternalSpace(sizeFactor: Int): Boolean {
        val minSpace = assetsInfo?.fileSize ?: 0
        return AppInfoUtils.getInternalAvailableSize() > minSpace * sizeFactor
    }

    /**
     * Also true when nothing is stored yet and the server sent an MD5, or when the server MD5 is
     * null and a local one exists. It is false when both are null.
     */
    private fun isSubPackageMd5Changed(): Boolean {
        val subPackageMd5 = assetsInfo?.md5
        val localSubPackageMd5 = MMKVUtil.decodeString("subPackageMD5")
        TLog.d("AssetsLoader", "subPackageMd5: $subPackageMd5 " +
                "localSubPackageMd5 ${localSubPackageMd5}")
        return localSubPackageMd5 != subPackageMd5
    }

    /**
     * On a new app version this resets the pre-download counter and the once-per-version flag of
     * the loaded event, then records the version.
     */
    private fun saveAppVersion() {
        if(isAppVersionChanged()) {
            MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
            MMKVUtil.encodeString("currentVersion", UserMgr.getInstance().appVersion)
            MMKVUtil.encodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent", false)
        }
    }

    private fun isAppVersionChanged(): Boolean {
        val currentVersion = MMKVUtil.decodeString("currentVersion", "")
        val saveVersion = UserMgr.getInstance().appVersion
        TLog.d("AssetsLoader", "saveAppVersion: $currentVersion " +
                "currentVersion ${saveVersion}")

        return currentVersion != saveVersion
    }

    /**
     * Ends a load: clears loading, tells and clears listeners on the main thread, and reports.
     */
    private fun finishWithResult(code: Int, desc: String?, info: AssetsInfo?) {
        // -1007 leaves loading alone: after a cancel while bytes still flow, the running download
        // loop clears it when it sees cancelled.
        if(code != -1007) {
            loading = false
        }
        // A success that arrives after a cancel is rerouted as -1007. loading is cleared first
        // because nothing else will clear it.
        if(cancelled && code == 0) {
            loading = false
            finishWithResult(-1007, "download success but user cancer", null)
            return
        }
        // Notification and clearing happen in the same post, so each listener registered before
        // the post runs is told exactly once.
        handler.post {
            for (listener in listeners) {
                if (code == 0) {
                    // Every code-0 call passes the current assetsInfo as info.
                    listener.onSuccess(info!!)
                } else {
                    listener.onFailure(code, desc ?: "")
                }
            }
            listeners.clear()
        }
        reportAssetsLoaded(code, "user see downloading page,${desc}")
    }

    /**
     * Posts one main-thread message per call, giving listeners offset first and then total.
     */
    private fun notifyProgress(total: Int, offset: Int) {
        handler.post {
            for (listener in listeners) {
                listener.onProgress(offset, total)
            }
        }
    }

    /**
     * Sends at most once per app version, unless suppressed for pre-downloads.
     */
    private fun reportAssetsLoaded(code:Int, desc:String?) {
        if(preDownload) { // 预下载时或者发现预下载完毕将不会填报告
            return
        }
        // The flag is set, and the pre-download counter reset, before the report switch is
        // checked. So with the switch off the event still counts as done.
        if(MMKVUtil.decodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent")) {
            return
        }
        MMKVUtil.encodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent", true)
        MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
        var desc = desc
        // Storage diagnostics are added for unzip failures (-1006) and download give-ups or path
        // failures (-1003).
        if(code == -1006 || code == -1003) {
            desc += " | internalSize ${AppInfoUtils.getInternalAvailableSize()} " +
                    "externalSize ${AppInfoUtils.getAvailableSize(context.getExternalFilesDir(null)?.absolutePath)} " +
                    "mounted ${Environment.getExternalStorageState()}"
        }

        if(MMKVUtil.decodeBool("report_assets_loaded", false)) {
            ReportUtil.reportEvent(
                "ei",
                mapOf(
                    "name" to "assets_loaded",
                    "duration" to (System.currentTimeMillis() - startTime).toString(),
                    "code" to code.toString(),
                    "desc" to (desc ?: ""),
                    "sdk_version" to UserMgr.getInstance().appVersion
                )
            )
        }
    }

    /**
     * Enabled unless switched off; the retry count so far is appended to desc.
     */
    private fun reportAssetsDownloaded(code: Int, desc : String?, md5: String?) {
        if(!MMKVUtil.decodeBool("report_assets_downloaded", true)) {
            return
        }
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "assets_downloaded",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to "${desc}recount:$retryCount",
                "extra" to md5.toString()
            )
        )
    }

    /**
     * Runs after assetsInfo holds the new result. An unchanged package uses an optional switch
     * that is off by default, and a changed one uses a switch that is on by default.
     */
    private fun reportAssetsInfoConditionally(code: Int, desc : String?, md5: String?) {
        if (!isSubPackageMd5Changed()) {
            TLog.d("AssetsLoader", "isSubPackageMd5Change false")
            if (MMKVUtil.decodeBool("report_get_assets_info_optional", false)) {
                reportGetAssetsInfo(code, desc, md5)
            }
        } else {
            TLog.d("AssetsLoader", "isSubPackageMd5Change true")
            if (MMKVUtil.decodeBool("report_get_assets_info", true)) {
                reportGetAssetsInfo(code, desc, md5)
            }
        }
    }

    private fun reportGetAssetsInfo(code: Int, desc : String?, md5: String?) {
        ReportUtil.reportEvent(
            "ei",
            hashMapOf(
                "name" to "get_assets_info",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to "${desc}" + " retrycount:$requestRetryCount",
                "extra" to md5.toString()
            )
        )
    }

    private fun reportAssetsUnzip(code: Int, desc : String?, md5: String?) {
        if(!MMKVUtil.decodeBool("report_assets_unzip", true)) {
            return
        }
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "assets_unzip",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to "${desc}",
                "extra" to md5.toString()
            )
        )
    }

    private fun scheduleDownloadRetry() {
        val retryCountLimit = MMKVUtil.decodeInt("retryDownloadMaxCount", 5)
        // The delay is 2^n seconds capped at 60 s: retries 1 to 5 wait 2, 4, 8, 16 and 32 s, and a
        // sixth would wait 60 s instead of 64 s. The limit defaults to 5 until downloadAssetsFile
        // stores the server value.
        if (retryCount < retryCountLimit) {
            retryCount++
            val delayMillis = (1 shl retryCount) * 1000L
            val delay = delayMillis.coerceAtMost(60000L)
            TLog.i("AssetsLoader", "retry download time: $retryCount delay time:$delay")
            val msg = handler.obtainMessage(downloadRetryWhat) // 获取一个空的 Message 对象
            handler.sendMessageDelayed(msg, delay)
        } else {
            TLog.e("AssetsLoader", "retryDownload give up after $retryCount times")
            loading = false
            // Listeners were already cleared by any earlier finish, so only those added since then
            // get -1003.
            finishWithResult(-1003, "give up after $retryCount retries", null)
        }
    }

    private fun scheduleRequestRetry() {
        val maxCount = MMKVUtil.decodeInt("retryDownloadMaxCount", 10)
        // This reads the same MMKV key as the download retry but defaults to 10. The delay is 4^n
        // seconds with no cap: 4, 16, 64, 256 s and so on. Past the limit it stops without a
        // finish, because the caller has already reported -1001.
        if (requestRetryCount < maxCount) {
            requestRetryCount++
            val delayMillis = 1000 * Math.pow(4.0, requestRetryCount.toDouble())
            TLog.i("AssetsLoader", "retry request asset api time: $requestRetryCount delay time:$delayMillis")
            val msg = handler.obtainMessage(requestRetryWhat) // 获取一个空的 Message 对象
            handler.sendMessageDelayed(msg, delayMillis.toLong())
        }
    }

    /**
     * Blocking; runs on whichever callback thread reached it, either the CoreNet callback or an
     * OkHttp download callback.
     */
    private fun unzipAssetsFile() {
        var errInfo: String = ""
        // Closed in finally on every path; closing the archive also closes its entry streams.
        var zipFile: ZipFile? = null
        var fos: FileOutputStream? = null
        try {
            // When a reused zip matches a directory that is still complete, no unpacking is done.
            val isDecompressed = isPackageComplete() && !isSubPackageMd5Changed()
            if (isDecompressed) {
                TLog.i("AssetsLoader", "assets prepared..")
                assetsInfo!!.localAssetsPath = getLocalAssetsPath()
                finishWithResult(0, "successfully decompressed before", assetsInfo!!)
                return
            }
            // Restarts the timer so the unzip event measures only unpacking.
            downloadStartTime = System.currentTimeMillis()
            val customAssetsPath = getUnzipOutputPath()
            TLog.i("AssetsLoader", "final customAssetsPath: $customAssetsPath")
            if (customAssetsPath == null) {
                finishWithResult(-1009, "assets file download but unzip path return null", null)
                return
            }

            val localPath = File(customAssetsPath)
            // The output directory is wiped first so that files of an earlier package cannot make
            // isPackageComplete pass.
            FileUtils.deleteFile(localPath)
            if (!localPath.exists()) {
                localPath.mkdirs()
            }
            // 解压Assets文件
            TLog.i("AssetsLoader", "start unzip file ${assetsInfo!!.localZipPath} to $customAssetsPath...")
            zipFile = ZipFile(assetsInfo!!.localZipPath)
            val entries = zipFile.entries()
            val buf = ByteArray(2048)
            var inputStream: InputStream
            var zipEntry: ZipEntry

            var isFail = false
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement()
                val entryName = zipEntry.name
                // Each entry must resolve inside the output root: a name such as "../x" resolves
                // outside it, so the SecurityException sends the whole unzip to the catch with
                // -1006.
                val entryPath = entryName?.let { File(customAssetsPath, it).canonicalPath }
                if (entryPath != null && !entryPath.startsWith(localPath.canonicalPath + File.separator)) {
                    throw SecurityException("Illegal this: $entryName")
                }
                if(entryName!!.isEmpty()) {
                    continue
                }
                // Entries with __MACOSX in their name are skipped.
                if(entryName.contains("__MACOSX")) {
                    continue
                }
                val unzip = File(customAssetsPath, entryName)
                if (zipEntry.isDirectory) {
                    // Missing parent folders are made too, as archives may list no directory entries.
                    unzip.mkdirs()
                } else {
                    inputStream = zipFile.getInputStream(zipEntry)
                    val bis = BufferedInputStream(inputStream)
                    unzip.parentFile?.mkdirs()
                    // Kept in the outer variable so the finally block closes it if copying throws.
                    fos = FileOutputStream(unzip)
                    var read = -1
                    while (bis.read(buf).also { read = it } != -1) {
                        fos.write(buf, 0, read)
                    }
                    fos.flush()

                    // A close error marks the unzip failed and stops extraction; files already
                    // written stay on disk.
                    try {
                        bis.close()
                        fos.close()
                        inputStream.close()
                    } catch (e: Throwable) {
                        TLog.e("AssetsLoader", "unzip err", e)
                        errInfo = e.message ?: ""
                        isFail = true
                        break
                    }
                }
            }

            // Unzip event codes: 0 ok, -1 close error; -2 is sent from the catch below.
            reportAssetsUnzip(if(isFail) -1 else 0, "", assetsInfo?.md5)
            if(isFail) {
                finishWithResult(-1006, "unzip err: $errInfo", null)
                return
            }
            TLog.i("AssetsLoader", "unzip file done")

            // Listeners are notified by a post before the MD5 and path below are saved, so they
            // run after this thread has moved on.
            assetsInfo!!.localAssetsPath = customAssetsPath
            finishWithResult(0, "success", assetsInfo!!)
            if(assetsInfo!!.md5 != null) {
                MMKVUtil.encodeString("subPackageMD5", assetsInfo!!.md5!!)
            }
            // The path saved under this version's key is what getLocalAssetsPath and
            // isPackageComplete read later.
            MMKVUtil.encodeString(getUnzippedVersionKey(), customAssetsPath)

            TLog.i("AssetsLoader", "delete zip file, assets unzip to customAssetsPath:$customAssetsPath")
            // The zip is deleted only after success. On failure it stays and can be reused by the
            // size and MD5 check.
            File(assetsInfo!!.localZipPath).delete()

        } catch (t: Throwable) {
            val errInfo = t.message ?: errInfo
            reportAssetsUnzip(-2, errInfo, assetsInfo?.md5)
            TLog.e("AssetsLoader", "unzip assets file err: ", t)
            // The key is removed so this version no longer points at a partly written directory.
            MMKVUtil.remove(getUnzippedVersionKey())
            finishWithResult(-1006, "unzip failed", null)
        } finally {
            fos?.close()
            zipFile?.close()
            TLog.i("AssetsLoader", "clean stale version info")
            // clean stale version unzipped version
            MMKVUtil.removeKeyContains {
                if(it.contains("version_unzipped")) {
                    it != getUnzippedVersionKey()
                } else {
                    false
                }
            }
        }

    }

    /**
     * Within the same app version, a new package MD5 gives the pre-download counter a fresh
     * budget. A version change is handled by saveAppVersion instead.
     */
    private fun updateConfigOnVersionChange() {
        if(!isAppVersionChanged() && isSubPackageMd5Changed()) {
            TLog.d("AssetsLoader", "updateConfig as CurrentVersionMd5Change")
            MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
        }
    }

    /**
     * Each failure also reports -1001 to listeners.
     */
    private fun checkAssetsInfoValid(): Boolean {
        if(assetsInfo == null) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error")
            finishWithResult(-1001, "assets error: assetsInfo obj null", null)
            return false;
        }
        if(assetsInfo!!.fileUrl == null || assetsInfo!!.fileUrl!!.isEmpty()) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error:file url empty")
            finishWithResult(-1001, "assets error: file url is empty", null)
            return false;
        }
        return true
    }

    /**
     * Returns the saved unzip path for this app version, or recomputes it when the CPU
     * architecture differs. The result is "" only when recomputing gives null.
     */
    private fun getLocalAssetsPath(): String {
        val cpuArch = AppInfoUtils.getCpuArch()
        val unzippedVersionKey = getUnzippedVersionKey()
        var localAssetsSettingPath = MMKVUtil.decodeString(unzippedVersionKey) ?: ""

        // The text after the last "/" is the architecture segment. With nothing saved it is "",
        // which never equals the architecture, so the fresh output path is used.
        val historyCpuArch = localAssetsSettingPath.substring(localAssetsSettingPath.lastIndexOf("/") + 1, localAssetsSettingPath.length)

        // cpu has changed
        if(cpuArch != historyCpuArch) {
            TLog.e("AssetsLoader", "cpu change , re init file path")
            localAssetsSettingPath = getUnzipOutputPath() ?: return ""
        }
        return localAssetsSettingPath
    }

    /**
     * Builds metadata from MMKV when the on-disk package is complete, otherwise returns null. Only
     * the local path, MD5 and three ext flags are filled, with no URL or size.
     */
    fun getAssetsInfo(): AssetsInfo? {
        // verify unzipped assets zip file
        if(isPackageComplete()) {
            val assetsInfo = AssetsInfo()
            assetsInfo.localAssetsPath = getLocalAssetsPath()
            val ext = Ext();
            ext.separateSo = MMKVUtil.decodeInt("separateSo")
            ext.separateAssets = MMKVUtil.decodeInt("separateAssets")
            ext.dartVmLeakSwitch = MMKVUtil.decodeInt("dartVmLeakSwitch")
            assetsInfo.md5 = MMKVUtil.decodeString("subPackageMD5")
            assetsInfo.extObj = ext
            return assetsInfo;
        }
        return null;
    }

    /**
     * Drops queued retries and, while loading, sets cancelled so the download loop stops at its
     * next chunk. Listeners are not notified and stay registered.
     */
    fun stopDownloadWhenGameStart() {
        handler.removeMessages(requestRetryWhat)
        handler.removeMessages(downloadRetryWhat)
        if(loading) {
            cancelled = true;
            loading = false;

            if(MMKVUtil.decodeBool("report_assets_stop_download_when_game_start", false)) {
                ReportUtil.reportEvent(
                    "ei",
                    mapOf(
                        "name" to "assets_stop_download_when_game_start",
                        "duration" to (System.currentTimeMillis() - startTime).toString()
                    )
                )
            }
        }
    }

    /**
     * Listeners get -1007 and are cleared. cancelled stays set until the next assembleAssets or
     * downloadAssetsFile.
     */
    fun cancelDownload() {
        // A pending retry would start the cancelled load again; once it is dropped, nothing is loading.
        if (handler.hasMessages(requestRetryWhat) || handler.hasMessages(downloadRetryWhat)) {
            handler.removeMessages(requestRetryWhat)
            handler.removeMessages(downloadRetryWhat)
            loading = false
        }
        // An in-flight download sees this before its next read and stops without a finish.
        cancelled = true;
        finishWithResult(-1007, "cancel by user", null)
        if(MMKVUtil.decodeBool("report_assets_user_exit", false)) {
            ReportUtil.reportEvent(
                "ei",
                mapOf(
                    "name" to "assets_user_exit",
                    "duration" to (System.currentTimeMillis() - startTime).toString()
                )
            )
        }
    }

    /**
     * Entry point: sets the context, resets retry counters and serves or queues the listener.
     * Unless a load is running, it then fetches metadata, even after serving a complete package.
     */
    fun assembleAssets(context: Context, listener: AssetsLoadListener?, preDownload: Boolean) {
        // clear reset count when entry
        retryCount = 0
        requestRetryCount = 0

        this.preDownload = preDownload
        this.downloadStartTime = System.currentTimeMillis()
        this.startTime = downloadStartTime
        cancelled = false
        this.context = context

        // A complete package for this version and CPU is handed to the listener synchronously on
        // the caller's thread, and that listener is not registered.
        var assetsInfo = getAssetsInfo()
        if (assetsInfo != null) { // already complete
            TLog.d("AssetsLoader", "assembleAssets: resource already unzipped")
            listener?.onSuccess(assetsInfo)
            reportAssetsLoaded(0, "pre-download success")
        } else { // to grab from web
            // The same listener object is not added twice.
            if(listener != null && !listeners.contains(listener)) {
                listeners.add(listener)
            }
            TLog.d("AssetsLoader", "no available assets, check new one")
            saveAppVersion()
            if(preDownload) {
                // The count is read before it is incremented. With maxCount 10, calls that read 0
                // to 10 go ahead, and the twelfth call in one app version stops here.
                val currentVersionCount = MMKVUtil.decodeInt("preDownloadRequestCountCurrentVersionEvent")
                MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", currentVersionCount + 1)
                val maxCount = MMKVUtil.decodeInt("preDownloadMaxCount", 10)
                if(currentVersionCount > maxCount) {
                    TLog.d("AssetsLoader", "assembleAssets: predownload request count is over limit $maxCount")
                    if(MMKVUtil.decodeBool("report_assets_predownload_request_overlimit", true)) {
                        ReportUtil.reportEvent(
                            "ei",
                            mapOf(
                                "name" to "assets_predownload_request_overlimit",
                                "desc" to maxCount.toString()
                            )
                        )
                    }
                    return
                }
            }
        }

        // 由于内部有flag控制，这里多次调用不会重复下载
        if(loading) {
            TLog.i("AssetsLoader", "assembleAssets: resource is loading now, wait for callback")
            return
        }
        // Also runs after an immediate success, so a newer package can still be fetched.
        fetchAssetsInfo()
    }

    /**
     * Writes the (ranged) response into the zip from startIndex on, reports progress, then checks
     * size and MD5 and unzips. Failures are reported and retried; too little free space gives -1008.
     */
    private class DownloadCallback(
        private val outFile: RandomAccessFile,
        private val loader: AssetsLoader,
        private val startIndex: Ref.LongRef,
        private val increased: Ref.IntRef,
        private val file: File,
        private val downloadPath: String
    ) : Callback {
        /**
         * Connection-level failure: partial bytes stay on disk, so the next attempt resumes from
         * them.
         */
        override fun onFailure(call: Call, e: IOException) {
            TLog.e("AssetsLoader", "download failed", e)
            closeFile()
            loader.reportAssetsDownloaded(-1, "net err: ${e.message}, ", loader.assetsInfo?.md5)
            loader.scheduleDownloadRetry()
        }

        override fun onResponse(call: Call, response: Response) {
            // Without metadata the file is closed and nothing is reported or retried.
            val info = loader.assetsInfo ?: return closeFile()
            try {
                // use closes the response on every exit from the block.
                response.use {
                    if (response.code == 416) {
                        // The file on disk is not a prefix of this package: start over.
                        closeFile()
                        file.delete()
                        loader.reportAssetsDownloaded(-1, "http 416, ", info.md5)
                        loader.scheduleDownloadRetry()
                        return
                    }
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        closeFile()
                        loader.reportAssetsDownloaded(-1, "http ${response.code}, ", info.md5)
                        loader.scheduleDownloadRetry()
                        return
                    }
                    // A 200 means the server ignored the range. Truncating keeps the full body
                    // from being appended after the old bytes.
                    if (response.code != 206) {
                        // The whole file came back: write it from the start.
                        startIndex.element = 0L
                        increased.element = 0
                        outFile.setLength(0)
                    }
                    // The free space must cover the remaining bytes: with fileSize 10000 and
                    // startIndex 3000 it needs 7000. -1008 ends the load without a retry.
                    if (AppInfoUtils.getAvailableSize(file.parentFile?.absolutePath) < info.fileSize - startIndex.element) {
                        closeFile()
                        loader.finishWithResult(-1008, "no enough storage", null)
                        return
                    }
                    // Writing starts at the resume offset, or at 0 after a full response.
                    outFile.seek(startIndex.element)
                    val input = body.byteStream()
                    val buf = ByteArray(8192)
                    while (true) {
                        // Checked before each read. A stopped download keeps its partial file for
                        // resuming and sends no finish.
                        if (loader.cancelled) {
                            TLog.i("AssetsLoader", "download stopped")
                            closeFile()
                            loader.loading = false
                            return
                        }
                        val n = input.read(buf)
                        if (n == -1) break
                        outFile.write(buf, 0, n)
                        increased.element += n
                        // Progress is reported after every chunk of up to 8192 bytes, with the
                        // running offset in the whole file.
                        loader.notifyProgress(info.fileSize, increased.element)
                    }
                }
                closeFile()
                // Size and hash are checked, and then the unzip runs on this OkHttp thread.
                if (file.length() == info.fileSize.toLong() && loader.checkFileMd5(file)) {
                    info.localZipPath = downloadPath
                    loader.reportAssetsDownloaded(0, "", info.md5)
                    loader.unzipAssetsFile()
                } else {
                    TLog.e("AssetsLoader", "downloaded file size ${file.length()} or md5 not match")
                    // A mismatched file is deleted so the next retry starts from byte 0.
                    file.delete()
                    loader.reportAssetsDownloaded(-2, "md5 not match, ", info.md5)
                    loader.scheduleDownloadRetry()
                }
            } catch (e: IOException) {
                TLog.e("AssetsLoader", "download write err", e)
                closeFile()
                // A write that failed with ENOSPC in its message ends with -1008; other I/O errors
                // are retried.
                if (e.message?.contains("ENOSPC") == true) {
                    loader.finishWithResult(-1008, "no enough storage", null)
                } else {
                    loader.reportAssetsDownloaded(-1, "io err: ${e.message}, ", info.md5)
                    loader.scheduleDownloadRetry()
                }
            }
        }

        /**
         * May run more than once on one path; close errors are only logged.
         */
        private fun closeFile() {
            try {
                outFile.close()
            } catch (e: IOException) {
                TLog.e("AssetsLoader", "close zip err", e)
            }
        }
    }
}
