package com.alletia.meemo.utils

/** The game is the app hosting this module, so its installed version is the app's version name. */
object GameInstallInfo {
    fun installVersion(): String? = AppInfoUtils.getAppVersion()
}
