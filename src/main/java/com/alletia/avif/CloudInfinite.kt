/*
 * Loads widget images through Glide, such as avatars, backgrounds and batches of bitmaps, and
 * delivers them to RemoteViews through AppWidgetHelper, to a consumer callback, or as a returned
 * value. Each loader first passes its URL through getFinalImgUrl, which may add a CDN format
 * suffix and upgrade http to https. The async loaders deliver into CustomTarget callbacks. The
 * sync loaders block on Glide futures, and syncConcurrentDownload runs them in parallel on
 * ThreadUtils and gathers the results with a latch. Load failures go to reportImageFailed, which
 * WidgetConfigMgr flags gate and which is deduplicated per URL per day through MMKV keys; stale
 * keys are pruned in the background.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.DrawableIds
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.ResUtils
import com.alletia.meemo.utils.ThreadUtils
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

object CloudInfinite {
    const val TAG = "CloudInfinite"
    /**
     * Guards the background prune of old dedup keys. Only a throwing cleanup clears it, so after a
     * successful prune, later calls in the same process schedule no further prune.
     */
    private val failDedupInProgress: AtomicBoolean = AtomicBoolean(false)

    /**
     * Called after each new dedup key is written. compareAndSet lets only the first caller that
     * sees the flag false launch a prune, and today's date is passed in so that keys of the
     * current day survive.
     */
    private fun scheduleDedupCleanup(currentDate: String) {
        if (!failDedupInProgress.compareAndSet(false, true)) return
        val todayPrefix = "widget_fail_dedup_$currentDate"
        ThreadUtils.execute { cleanupDedupKeys(todayPrefix) }
    }

    /**
     * Removes every MMKV key that has the dedup prefix but not today's dated prefix, so entries
     * from earlier days go while today's still block repeat reports. On failure it resets the flag
     * so the next new key can retry.
     */
    private fun cleanupDedupKeys(todayPrefix: String) {
        try {
            val removed = MMKVUtil.removeKeyContains {
                it.startsWith("widget_fail_dedup_") && !it.startsWith(todayPrefix)
            }
            TLog.i(TAG, "cleanup old fail-dedup keys, removed=$removed")
        } catch (t: Throwable) {
            TLog.e(TAG, "cleanup fail-dedup keys err", t)
            failDedupInProgress.set(false)
        }
    }

    /**
     * Returns true when a failure for this URL was already recorded today. The key joins the
     * yyyyMMdd date with url.hashCode(), so URLs whose hash codes collide share one entry, and a
     * new day gives every URL a fresh key. The first call writes the key and returns false. Any
     * exception also yields false, so the report is sent rather than suppressed.
     */
    private fun isFailReportDuplicated(url: String): Boolean {
        return try {
            val currentDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            val key = "widget_fail_dedup_${currentDate}_${url.hashCode()}"
            if (MMKVUtil.hasKey(key)) {
                true
            } else {
                MMKVUtil.encodeBool(key, true)
                scheduleDedupCleanup(currentDate)
                false
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "isFailReportDuplicated err", t)
            false
        }
    }

    /**
     * 2 MiB, or 2,097,152 bytes, compared against allocationByteCount. A 1080x540 RGB_565 bitmap
     * uses 1,166,400 bytes and stays below it; the same size in ARGB_8888 uses 2,332,800 bytes and
     * counts as large.
     */
    private const val BITMAP_SIZE_THRESHOLD = 2 * 1024 * 1024

    /**
     * Loads a circular avatar into one widget view without blocking. The bitmap is decoded at the
     * given width and height, 200 each when null, cropped to a circle, and pushed through
     * AppWidgetHelper.updateBitmap when ready.
     */
    fun asyncGetCircleIconBitmap(
        context: Context,
        remoteView: RemoteViews,
        viewId: Int,
        appWidgetId: Int,
        avatar: String,
        width: Int?,
        height: Int?,
        bypassMemoryCache: Boolean = false,
        scene: WidgetImageFailedScene,
    ) {
        // An empty avatar shows the default drawable and starts no request, so no failure is
        // reported for it.
        if (avatar.isEmpty()) {
            remoteView.setImageViewResource(viewId, DrawableIds.defaultAvatar)
            return
        }
        // Declared outside the try so the catch can report the URL. If getFinalImgUrl itself
        // throws, it is still empty and reportImageFailed drops the report.
        var finalUrl = ""
        try {
            finalUrl = getFinalImgUrl(avatar)
            val requestOption = Glide.with(context).asBitmap()
                .load(finalUrl)
                .skipMemoryCache(bypassMemoryCache)
                .timeout(5_000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(width ?: 200, height ?: 200)
            requestOption.transform(CircleCrop()).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    updateWidget(resource, transition)
                }

                private fun updateWidget(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    AppWidgetHelper.updateBitmap(
                        resource,
                        context,
                        remoteView,
                        viewId,
                        appWidgetId
                    )
                }

                // A load failure only logs and reports; the view keeps whatever image it already
                // had.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    TLog.e(TAG, "onLoadFailed $finalUrl")
                    reportImageFailed(context, scene, finalUrl)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    TLog.d(TAG, "onLoadCleared ")
                }

            })
        } catch (t: Throwable) {
            t.printStackTrace()
            reportImageFailed(context, scene, finalUrl)
        }
    }

    /**
     * Loads a widget background asynchronously. By default it is sized to the screen width and
     * half that height, for example 1080x540 on a 1080-pixel-wide screen. Corners are rounded
     * either by Glide's RoundedCorners or, on devices matched by the custom_round_corner list or
     * when forced by config, by getRoundedCornerBitmap after decode. The result is applied on the
     * main looper 150 ms later through applyBitmapToWidget.
     */
    fun downloadBgAsync(
        context: Context,
        configBigBg: String,
        views: RemoteViews?,
        radius: Int,
        configBigbgRid: Int?,
        appWidgetId: Int,
        scene: WidgetImageFailedScene?,
        width: Int? = null,
        height: Int? = null,
        downsampleStrategy: DownsampleStrategy? = null,
        bmpConsumer: BitmapConsumer? = null,
        imageUpdateListener: ImageUpdateListener? = null,
    ) {
        try {
            val dm = context.resources.displayMetrics
            val widthPixels = dm.widthPixels
            val options = RequestOptions().downsample(downsampleStrategy ?: DownsampleStrategy.AT_LEAST)
                .override(width ?: widthPixels, height ?: (widthPixels / 2))
            val forceCustomRoundCorner =
                WidgetConfigMgr.optBool("widget_bg_force_custom_round_corner", false)
            val hardcodeConfig =
                PBConfigMgr.getInstance().optString("custom_round_corner", "[\"huawei\"]")
            val customRoundCornerBmp =
                forceCustomRoundCorner || DeviceUtils.isCurDeviceInWhiteList(hardcodeConfig)
            TLog.d(
                TAG,
                "widthPixels:$widthPixels heightPixels:${dm.heightPixels}  forceCustomRoundCorner:$forceCustomRoundCorner customRoundCornerBmp:$customRoundCornerBmp"
            )
            // A radius of zero or less gives no rounding. With customRoundCornerBmp, Glide only
            // fits the image and rounding is left to handleResource.
            val transforms: Array<BitmapTransformation> = if (radius <= 0) {
                arrayOf(CenterInside())
            } else {
                if (customRoundCornerBmp) {
                    arrayOf(CenterInside())
                } else {
                    arrayOf(CenterInside(), RoundedCorners(radius))
                }
            }
            val finalUrl = getFinalImgUrl(configBigBg)
            var requestManager: RequestManager = Glide.with(context)
            // The size override and downsample strategy apply only when this flag is on. Otherwise
            // the CustomTarget, created without a size, asks Glide for the original image size.
            if (WidgetConfigMgr.optBool("down_sample_widget_bg", true)) {
                requestManager = requestManager.setDefaultRequestOptions(options)
            }
            // Resource entry name of the target view, used only in logs; empty when no positive id
            // is given.
            val imgId = if (configBigbgRid != null && configBigbgRid > 0) {
                context.resources.getResourceEntryName(configBigbgRid)
            } else {
                ""
            }
            requestManager.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(finalUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(*transforms)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        handleResource(resource, transition)
                    }

                    private fun handleResource(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val density = resource.density
                        val sysDensity = context.resources.displayMetrics.densityDpi
                        TLog.e(
                            TAG,
                            "appWidgetId:$appWidgetId imgId:$imgId radius:$radius onResourceReady bytes size:${resource.byteCount} \nwidth:${resource.width} height:${resource.height} bmpDensity:$density sysDensity:$sysDensity \nurl:$finalUrl"
                        )
                        // Large-bitmap reports stay off unless report_bitmap_size is set. A failed
                        // report is only printed, so the widget update still goes ahead.
                        if (WidgetConfigMgr.optBool("report_bitmap_size", false) && resource.isLargeBitmap()) {
                            try {
                                val size = resource.allocationByteCount
                                ReportUtil.reportEvent(
                                    "ei",
                                    mapOf(
                                        "name" to "large_widget_bmp",
                                        "size" to size.toString(),
                                        "desc" to finalUrl,
                                        "scence" to "bg"
                                    )
                                )
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                        var bmp = resource
                        // getRoundedCornerBitmap returns a new ARGB_8888 copy, so bmp and resource
                        // differ from here on whenever rounding runs.
                        if (customRoundCornerBmp) {
                            if (radius > 0) {
                                bmp = getRoundedCornerBitmap(bmp, radius.toFloat())
                            }
                        }
                        val safeBmp = bmp
                        // Applies the bitmap on the main looper after a 150 ms delay. safeBmp is a
                        // val, so the lambda captures the final, possibly rounded, bitmap.
                        Handler(Looper.getMainLooper()).postDelayed({
                            applyBitmapToWidget(
                                imageUpdateListener,
                                resource,
                                bmpConsumer,
                                safeBmp,
                                context,
                                views,
                                configBigbgRid,
                                appWidgetId,
                                imgId
                            )
                        }, 150)
                    }

                    // Reports under NOT_SET when no scene was passed, then tells the listener
                    // through onFailed, whose default body is empty.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        TLog.e(TAG, "onLoadFailed $configBigBg")
                        reportImageFailed(context, scene ?: WidgetImageFailedScene.NOT_SET, finalUrl)
                        imageUpdateListener?.onFailed()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        TLog.e(TAG, "onLoadCleared")
                    }
                })
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Decides where a decoded background goes. A listener returning false from shouldUpdate stops
     * everything. Otherwise a bmpConsumer takes resource, which is the unrounded bitmap, and only
     * when there is no consumer is safeBmp written into the widget.
     */
    private fun applyBitmapToWidget(
        imageUpdateListener: ImageUpdateListener?,
        resource: Bitmap,
        bmpConsumer: BitmapConsumer?,
        safeBmp: Bitmap,
        context: Context,
        views: RemoteViews?,
        configBigbgRid: Int?,
        appWidgetId: Int,
        imgId: String,
    ) {
        if (imageUpdateListener != null) {
            val shouldUpdate = imageUpdateListener.shouldUpdate(resource)
            if (!shouldUpdate) {
                TLog.d(TAG, "skip update bitmap for $imgId")
                return
            }
        }

        if (bmpConsumer != null) {
            bmpConsumer.accept(resource)
            return
        }
        // Without a consumer, views and configBigbgRid must both be non-null, or these assertions
        // throw on the main looper.
        AppWidgetHelper.updateBitmap(safeBmp, context, views!!, configBigbgRid!!, appWidgetId)
    }

    /**
     * Receives the decoded bitmap in place of the default widget update.
     */
    interface BitmapConsumer {
        fun accept(bitmap: Bitmap)
    }

    /**
     * shouldUpdate lets the caller veto a widget update for a given bitmap; onFailed is optional
     * to implement.
     */
    interface ImageUpdateListener {
        fun shouldUpdate(bitmap: Bitmap): Boolean

        fun onFailed() {
        }
    }

    private fun Bitmap.isLargeBitmap(): Boolean {
        return this.allocationByteCount > BITMAP_SIZE_THRESHOLD
    }

    /**
     * Caches only a successful lookup, so after a miss every call tries Class.forName again.
     */
    private var glideModuleReady = false
    /**
     * True when Glide's generated app module class can be loaded; getFinalImgUrl requests AVIF
     * only in that case.
     */
    private fun isGlideModuleLoaded(): Boolean {
        return try {
            if (glideModuleReady) return true
            Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            glideModuleReady = true
            true
        } catch (e: Exception) {
            TLog.e(TAG, "${e.message}", e)
            glideModuleReady
        }
    }

    @JvmStatic
    fun hasDiskCache(context: Context, url: String): Boolean {
        return try {
            val cacheFile = Glide.with(context).downloadOnly().load(url).skipMemoryCache(true).onlyRetrieveFromCache(true).submit().get()
            cacheFile != null && cacheFile.exists()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sends one widget_icon_failed event with all device states as JSON in desc. Each of these
     * stops it: the report_load_fail switch, an empty URL, and a same-day duplicate unless
     * report_load_fail_dedup is off. A null scene is sent as the text "null".
     */
    private fun reportImageFailed(context: Context, scene: WidgetImageFailedScene?, url: String) {
        if (!WidgetConfigMgr.optBool("report_load_fail", true)) return
        if (url.isEmpty()) return
        if (WidgetConfigMgr.optBool("report_load_fail_dedup", true)) {
            if (isFailReportDuplicated(url)) return
        }
        try {
            val states = DeviceUtils.getAllDeviceStates(context)
            val desc = Gson().toJson(states)
            val params = mapOf(
                "name" to "widget_icon_failed",
                "scence" to scene?.name.toString(),
                "extra" to url,
                "desc" to desc,
            )
            ReportUtil.reportEvent("ei", params)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * True only when the URL's host appears in the list and the URL does not already carry an
     * imageMogr2 query. That check keeps getFinalImgUrl from appending a second format suffix.
     */
    private fun isCdnUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val host = uri.host
        // Matched as a substring of the joined host list
        val cdnHosts = "img-cdn.example;img-cdn.example;image-0000000000.image.myqcloud.com"
        if (!host.isNullOrEmpty() && cdnHosts.contains(host) && !url.contains("?imageMogr2")) {
            return true
        }
        return false
    }

    fun getFinalImgUrl(url: String): String {
        var optUrl = url
        if (WidgetConfigMgr.optBool("widget_avif", false) && isCdnUrl(url) && isGlideModuleLoaded()) {
            optUrl = "$url?imageMogr2/format/avif"
        } else if (isCdnUrl(optUrl)
            && (optUrl.endsWith(".png") || optUrl.endsWith(".jpg") || optUrl.endsWith(".jpeg"))
        ) {
            optUrl += "?imageMogr2/format/webp"
        }
        if (WidgetConfigMgr.optBool("avatar_https", true) && optUrl.startsWith("http://")) {
            optUrl = optUrl.replace("http://", "https://")
        }
        return optUrl
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with all four corners cut to radius and left
     * transparent. The source is drawn through a clamped BitmapShader and is not changed.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // 创建一个带透明像素的位图
        val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        val paint = Paint()
        val shader: Shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        paint.shader = shader
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(
            rectF,
            radius, radius, paint
        )
        return resultBitmap
    }

    /**
     * Works like getRoundedCornerBitmap but fills a path, so only the top corners are cut and the
     * bottom edge stays square.
     */
    fun getTopRoundedCornerBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // 构造只圆角上半部的 Path
        val path = Path()
        // 左上角 和 右上角 圆角，左下角和右下角为 0
        val radii = floatArrayOf(
            radius, radius,  // 左上
            radius, radius,  // 右上
            0f, 0f,          // 右下
            0f, 0f           // 左下
        )
        path.addRoundRect(rectF, radii, Path.Direction.CW)

        canvas.drawPath(path, paint)
        return output
    }

    /**
     * Downloads several bitmaps in parallel and calls onAllDownloaded once with a map from viewId
     * to bitmap. An empty list calls back at once on the caller's thread. Otherwise the callback
     * runs on a ThreadUtils worker after every task has ended.
     */
    fun syncConcurrentDownload(
        context: Context,
        tasks: List<ImageDownloadTask>,
        onAllDownloaded: (Map<Int, Bitmap?>) -> Unit,
    ) {
        if (tasks.isEmpty()) {
            onAllDownloaded(emptyMap())
            return
        }
        ThreadUtils.execute {
            // Synchronized because worker threads write into it concurrently.
            val results = Collections.synchronizedMap(HashMap<Int, Bitmap?>())
            // One count per task. Each count is released in finally, so a task that throws still
            // lets await return.
            val latch = CountDownLatch(tasks.size)
            tasks.forEach { task ->
                ThreadUtils.execute {
                    try {
                        val bmp = syncGetBitmapV2(
                            context, task.url,
                            task.width,
                            task.height,
                            scene = task.scene,
                            radius = task.radius
                        )
                        TLog.d(
                            TAG,
                            "syncDownloadBg concurrent download completed, viewId:${ResUtils.getIdName(context, task.viewId)} task:${task.url} bitmap:$bmp"
                        )
                        // A failed download stores null, since syncGetBitmapV2 returns null on
                        // error. Tasks that share a viewId overwrite each other, so the last to
                        // finish wins.
                        results[task.viewId] = bmp
                    } finally {
                        latch.countDown()
                    }
                }
            }
            latch.await()
            TLog.d(
                TAG,
                "syncDownloadBg concurrent download completed, tasks:${tasks.size} results:${results.size}"
            )
            onAllDownloaded(results)
        }
    }

    /**
     * One entry for syncConcurrentDownload. viewId becomes the result map key, and a null width or
     * height falls back to syncGetBitmapV2's defaults.
     */
    data class ImageDownloadTask(
        val url: String,
        val viewId: Int,
        val width: Int? = null,
        val height: Int? = null,
        val radius: Int? = null,
        val scene: WidgetImageFailedScene = WidgetImageFailedScene.FRIEND_BG,
    )

    /**
     * Sync get bitmap
     */
    fun syncGetBitmap(
        context: Context,
        avatar: String,
        circleBitmapSize: Int,
        bypassMemoryCache: Boolean = false,
        scene: WidgetImageFailedScene? = null,
        timeout: Int = 5_000,
        noCrop: Boolean = false,
    ): Bitmap? {
        /**
         * Kept outside the try so the catch can report the URL; if URL rewriting throws, it stays
         * empty and no report is sent.
         */
        var finalUrl = ""
        try {
            // 默认是从服务器拉取
            finalUrl = getFinalImgUrl(avatar)
            var requestOption = Glide.with(context).asBitmap()
                .load(finalUrl)
                .skipMemoryCache(bypassMemoryCache)
                .timeout(timeout) // 直接在这里声明超时时间
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(circleBitmapSize, circleBitmapSize)
            // noCrop fits the whole image inside the square. Otherwise the image is center-cropped
            // to fill the square and then cut to a circle.
            if (noCrop) {
                requestOption = requestOption.transform(FitCenter())
            } else {
                requestOption = requestOption.transform(CenterCrop(), CircleCrop())
            }
            // get() blocks the calling thread until the decode finishes or the timeout fails it.
            // Any Throwable, a timeout included, is logged, reported and turned into null.
            val bitmap = requestOption.submit(circleBitmapSize, circleBitmapSize).get()
            TLog.d(
                TAG,
                "sync get bmp size ${bitmap.width} x ${bitmap.height} finalUrl:$finalUrl with timeout $timeout noCrop:$noCrop"
            )
            return bitmap
        } catch (t: Throwable) {
            TLog.e(TAG, "sync get bmp failed ${t.message} \n $finalUrl")
            reportImageFailed(context, scene, finalUrl)
            return null
        }
    }

    /**
     * Sync get bitmap
     */
    fun syncGetBitmapV2(
        context: Context,
        avatar: String,
        width: Int? = null,
        height: Int? = null,
        bypassMemoryCache: Boolean = false,
        scene: WidgetImageFailedScene?,
        radius: Int? = null,
        timeout: Int = 5_000,
        noCrop: Boolean = false,
    ): Bitmap? {
        var finalUrl = ""
        try {
            // A positive radius takes precedence over noCrop, and the image is then fitted with
            // rounded corners. Otherwise noCrop fits the whole image, and the default center-crops
            // it to fill.
            val transformList = if (radius != null && radius > 0) {
                arrayOf(CenterInside(), RoundedCorners(radius))
            } else if (noCrop) {
                arrayOf(FitCenter())
            } else {
                arrayOf(CenterCrop())
            }
            val dm = context.resources.displayMetrics
            // A null width falls back to the screen width, and a null height to half the width
            // used, so width 300 with no height gives 300x150.
            val widthPixels = width ?: dm.widthPixels
            val heightPixels = height ?: (widthPixels / 2)
            // 默认是从服务器拉取
            finalUrl = getFinalImgUrl(avatar)
            val requestOption =
                Glide.with(context).asBitmap()
                    .load(finalUrl)
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .skipMemoryCache(bypassMemoryCache)
                    .timeout(timeout) // 直接在这里声明超时时间
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(*transformList)
                    .override(widthPixels, heightPixels)
            // Blocks like syncGetBitmap. A failure is logged, reported under the given scene, and
            // returned as null.
            val bitmap =
                requestOption.submit(widthPixels, heightPixels).get()
            TLog.d(
                TAG,
                "sync get bmp size ${bitmap.width} x ${bitmap.height} width:$widthPixels height:$heightPixels finalUrl:$finalUrl"
            )
            return bitmap
        } catch (t: Throwable) {
            TLog.e(TAG, "sync get bmp failed ${t.message} \n $finalUrl")
            reportImageFailed(context, scene, finalUrl)
            return null
        }
    }
}
