/*
 * Holds fixed reference data for six native library names, each with an arm64 and an armeabi
 * variant. There are three maps: one of 32-character hex strings, one of decimal strings and one
 * of Long sizes. A list marks which of the library names are required. All three maps use the key
 * form "<library>_<abi>", and the second and third maps add "_crc" and "_len" to it. A lookup has
 * to build the exact suffixed key to find a match.
 */
package com.alletia.flutter.const_

import androidx.annotation.Keep

@Keep
object SoConst {
    val MAP_MD5_SO = mapOf(
            "libapp.so_arm64" to "b71e337b2c66ad0c297596327f7d609a",
            "libapp.so_armeabi" to "b5c84222bbe41bb4bfe9b08e8a65b73b",
            "libflutter.so_arm64" to "7ef102f833532ccd52ff02bbaee6136c",
            "libflutter.so_armeabi" to "caeb63c4420546d079bd363a58fb17ce",
            "libsentry.so_arm64" to "00000000000000000000000000000000",
            "libsentry.so_armeabi" to "00000000000000000000000000000000",
            "libsentry-android.so_arm64" to "00000000000000000000000000000000",
            "libsentry-android.so_armeabi" to "00000000000000000000000000000000",
            "libtxav1d.so_arm64" to "cacd254da4ca6a8f845774395caa9fd8",
            "libtxav1d.so_armeabi" to "cb9d0ca211254bff8b1523da2d5277ed",
            "libtxav1d_jni.so_arm64" to "f72ccee635752add2435b7a2b8c8094b",
            "libtxav1d_jni.so_armeabi" to "f5e69a7e15f99990110af3d5a33cf4c0",
    )

    /**
     * The values are strings, not numbers. Several are larger than the Int range (2864347138 >
     * 2147483647), so any numeric parse must use Long.
     */
    val MAP_CRC_SO = mapOf(
            "libapp.so_arm64_crc" to "2864347138",
            "libapp.so_armeabi_crc" to "308598512",
            "libflutter.so_arm64_crc" to "588050503",
            "libflutter.so_armeabi_crc" to "2260746516",
            "libsentry.so_arm64_crc" to "3402271536",
            "libsentry.so_armeabi_crc" to "0",
            "libsentry-android.so_arm64_crc" to "3534051808",
            "libsentry-android.so_armeabi_crc" to "0",
            "libtxav1d.so_arm64_crc" to "3221744609",
            "libtxav1d.so_armeabi_crc" to "1644473920",
            "libtxav1d_jni.so_arm64_crc" to "35296699",
            "libtxav1d_jni.so_armeabi_crc" to "481457315",
    )

    /**
     * These are Long byte counts. They use the same library and ABI names as the maps above, with
     * a "_len" suffix.
     */
    val MAP_LEN_SO = mapOf(
            "libapp.so_arm64_len" to 51905456L,
            "libapp.so_armeabi_len" to 54690396L,
            "libflutter.so_arm64_len" to 10657352L,
            "libflutter.so_armeabi_len" to 7488304L,
            "libsentry.so_arm64_len" to 0L,
            "libsentry.so_armeabi_len" to 0L,
            "libsentry-android.so_arm64_len" to 0L,
            "libsentry-android.so_armeabi_len" to 0L,
            "libtxav1d.so_arm64_len" to 696088L,
            "libtxav1d.so_armeabi_len" to 774756L,
            "libtxav1d_jni.so_arm64_len" to 390392L,
            "libtxav1d_jni.so_armeabi_len" to 239652L,
    )

    /**
     * Pairs a library file name with a required flag. The name has no ABI suffix, so keys into the
     * maps above must add one.
     */
    data class SliceSoEntry(val name: String, val required: Boolean)

    /**
     * Four of the six entries are required. The names appear in the same order as in the maps.
     */
    val SLICE_SO_LIST = listOf(
            SliceSoEntry("libapp.so", true),
            SliceSoEntry("libflutter.so", true),
            SliceSoEntry("libsentry.so", false),
            SliceSoEntry("libsentry-android.so", false),
            SliceSoEntry("libtxav1d.so", true),
            SliceSoEntry("libtxav1d_jni.so", true),
    )
}
