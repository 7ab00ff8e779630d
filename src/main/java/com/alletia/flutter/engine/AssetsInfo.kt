package com.alletia.flutter.engine

import com.alletia.meemo.utils.net.Result

/**
 * Reply of config/get_client_framework, plus where the package was saved and unpacked here.
 * ext is the raw JSON of Ext; extObj is parsed from it.
 */
class AssetsInfo : Result() {
    var fileUrl: String? = null
    var fileSize: Int = 0
    var md5: String? = null
    var ext: String? = null
    @Transient
    var extObj: Ext? = null
    @Transient
    var localZipPath: String? = null
    @Transient
    var localAssetsPath: String? = null

    override fun toString(): String {
        return "AssetsInfo(fileUrl=$fileUrl, fileSize=$fileSize, md5=$md5, ext=$ext, " +
                "localZipPath=$localZipPath, localAssetsPath=$localAssetsPath)"
    }
}
