package com.alletia.meemo.utils

import java.io.File
import java.security.MessageDigest

object FileUtils {

    /** Lowercase hex md5 of the file, null when it can't be read. */
    fun getFileMd5(file: File): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Throwable) {
        null
    }

    /** Deletes a file or a whole directory tree; true when nothing is left. */
    fun deleteFile(file: File): Boolean {
        if (!file.exists()) return true
        return file.deleteRecursively()
    }
}
