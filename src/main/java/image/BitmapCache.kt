package image

import android.graphics.Bitmap

import com.tencent.kk_image.util.NativeBitmapUtil

import java.util.concurrent.ConcurrentHashMap

/** Keeps each decoded bitmap and its pixel buffer (id = the buffer's address) until Dart releases it. */
object BitmapCache {
    internal val bitmaps = ConcurrentHashMap<Long, Bitmap>()

    fun put(id: Long, bitmap: Bitmap) {
        bitmaps[id] = bitmap
    }

    fun release(id: Long) {
        val bitmap = bitmaps.remove(id) ?: return
        bitmap.recycle()
        NativeBitmapUtil.free(id)
    }
}
