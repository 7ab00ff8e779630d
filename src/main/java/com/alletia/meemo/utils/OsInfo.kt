/*
 * Probes vendor system properties in list order through the hidden SystemProperties.get, and
 * caches the first non-empty hit for the process. When none is set it falls back to "Android" and
 * Build.VERSION.RELEASE.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.os.Build

/** The ROM's name and version, from the system property each vendor sets; plain Android otherwise. */
object OsInfo {

    /**
     * Order matters: the first property with a value wins, so a device setting two reports the
     * earlier name.
     */
    private val roms = listOf(
        "MIUI" to "ro.miui.ui.version.name",
        "EMUI" to "ro.build.version.emui",
        "ColorOS" to "ro.build.version.opporom",
        "FuntouchOS" to "ro.vivo.os.version",
        "OneUI" to "ro.build.version.oneui",
        "HiOS" to "ro.tranos.version",
    )

    private val rom: Pair<String, String> by lazy {
        for ((name, prop) in roms) {
            val v = systemProperty(prop)
            if (v.isNotEmpty()) return@lazy name to v
        }
        "Android" to (Build.VERSION.RELEASE ?: "")
    }

    fun osName(): String = rom.first

    fun osVersion(): String = rom.second

    @SuppressLint("PrivateApi")
    private fun systemProperty(key: String): String = try {
        // A reflection failure or a null result gives "", which the lookup treats as unset.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as String? ?: ""
    } catch (e: Throwable) {
        ""
    }
}
