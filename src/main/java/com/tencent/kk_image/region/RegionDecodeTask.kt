/*
 * Runs one region decode requested over the Flutter channel. It reads a memory address and length,
 * the region edges and optional size, rotation and downsample arguments, and passes them to
 * RegionDecoder.decode. A decoded bitmap is turned into an ImageResultBuilder result with rgba8888
 * pixels. The bitmap is also kept in BitmapCache under the builder's id, which Flutter later
 * passes back to release it. Missing arguments or a failed decode reply with an empty string.
 */
package com.tencent.kk_image.region

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

import com.tencent.kk_image.util.NativeBitmapUtil

import image.BitmapCache
import image.ImageResultBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 用于子sample区域的解码
 */
class RegionDecodeTask(call: MethodCall, result: MethodChannel.Result): BaseDecodeTask(call, result) {

  override fun execute() {
    // Reading the value as Number lets either an Integer or a Long from the channel become a Long.
    val address = this.call.argument<Number>("address")?.toLong()
    val length = this.call.argument<Int>("length")
    if (address != null && length != null) {
      val left = this.call.argument<Int>("left")
      val top = this.call.argument<Int>("top")
      val right = this.call.argument<Int>("right")
      val bottom = this.call.argument<Int>("bottom")
      if (left != null && top != null && right != null && bottom != null) {
        val region = Rect(left, top, right, bottom)
        // These optional arguments reach RegionDecoder.decode as null when they are absent.
        val cacheWidth = this.call.argument<Int>("cacheWidth")
        val cacheHeight = this.call.argument<Int>("cacheHeight")
        val degree = this.call.argument<Int>("degree")
        val downSampleThreshold = this.call.argument<Number>("downSampleThreshold")?.toFloat()
        val bitmap = RegionDecoder.decode(address, length, region, cacheWidth, cacheHeight, degree, downSampleThreshold)
        callback(bitmap, result)
      } else {
        Log.e("KKImagePlugin", "handleRegionDecodeAddr err with region left=$left, top=$top, right=$right, bottom=$bottom")
        // Argument errors are answered directly here, while decode results go through post.
        result.success("")
      }
    } else {
      result.success("")
    }
  }

  private fun callback(bitmap: Bitmap?, result: MethodChannel.Result) {
    val resultInfo = if (bitmap != null) {
      val builder = ImageResultBuilder()
      builder.setPixels(NativeBitmapUtil.getPixels(bitmap))
      builder.setFormat("rgba8888")
      builder.setWidth(bitmap.width)
      builder.setHeight(bitmap.height)
      val data = builder.build()
      // The bitmap stays cached under the same id that the result carries, until releaseImage
      // frees it.
      BitmapCache.put(builder.id(), bitmap)
      data
    } else {
      Log.e("KKImagePlugin", "Region decode by addr failed")
      ""
    }
    // The reply is sent through the base task's post instead of directly from this method.
    post {
      result.success(resultInfo)
    }
  }

}
