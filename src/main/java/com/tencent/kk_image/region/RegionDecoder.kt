package com.tencent.kk_image.region

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect

import com.tencent.kk_image.util.NativeBitmapUtil

object RegionDecoder {
    /**
     * Decodes [region] of the encoded image (PNG, JPEG, WebP) Dart holds at [address]. The result is
     * cacheWidth x cacheHeight (one of them alone keeps the region's aspect ratio; neither keeps the
     * region's size), then rotated clockwise by [degree]. The decoder subsamples by powers of two
     * while the region stays at least downSampleThreshold (default 1) times the target size.
     */
    fun decode(
        address: Long, length: Int, region: Rect, cacheWidth: Int?, cacheHeight: Int?,
        degree: Int?, downSampleThreshold: Float?
    ): Bitmap? {
        val data = NativeBitmapUtil.read(address, length)
        @Suppress("DEPRECATION")
        val decoder = BitmapRegionDecoder.newInstance(data, 0, length, false) ?: return null
        try {
            val width = region.width()
            val height = region.height()
            val targetWidth = cacheWidth ?: cacheHeight?.let { width * it / height } ?: width
            val targetHeight = cacheHeight ?: cacheWidth?.let { height * it / width } ?: height
            val scale = minOf(width.toFloat() / targetWidth, height.toFloat() / targetHeight)
            val threshold = downSampleThreshold ?: 1f
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inSampleSize = 1
            while (options.inSampleSize * 2 * threshold <= scale) {
                options.inSampleSize *= 2
            }
            var bitmap = decoder.decodeRegion(region, options) ?: return null
            if (bitmap.width != targetWidth || bitmap.height != targetHeight) {
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            }
            if (degree != null && degree % 360 != 0) {
                val matrix = Matrix()
                matrix.postRotate(degree.toFloat())
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            return bitmap
        } finally {
            decoder.recycle()
        }
    }
}
