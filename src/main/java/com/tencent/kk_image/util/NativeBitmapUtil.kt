package com.tencent.kk_image.util

import android.graphics.Bitmap

import sun.misc.Unsafe

/** Native memory shared with Dart's FFI: encoded images Dart hands in, pixel buffers handed back. */
object NativeBitmapUtil {
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    /** Copies the bitmap's pixels as RGBA bytes into native memory and returns its address. */
    fun getPixels(bitmap: Bitmap): Long {
        val colors = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val address = unsafe.allocateMemory(colors.size * 4L)
        var p = address
        for (c in colors) {
            unsafe.putByte(p, (c shr 16).toByte())
            unsafe.putByte(p + 1, (c shr 8).toByte())
            unsafe.putByte(p + 2, c.toByte())
            unsafe.putByte(p + 3, (c ushr 24).toByte())
            p += 4
        }
        return address
    }

    fun read(address: Long, length: Int): ByteArray = ByteArray(length) { unsafe.getByte(address + it) }

    fun free(address: Long) {
        unsafe.freeMemory(address)
    }
}
