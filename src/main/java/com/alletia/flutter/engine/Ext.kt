package com.alletia.flutter.engine

/**
 * Switches and limits sent in AssetsInfo.ext. Flags are 1 for on.
 */
class Ext {
    var dartVmLeakSwitch: Int = 0
    var preDownloadSubPackage: Int = 0
    var stopDownloadWhenGameStart: Int = 0
    var stopDownloadWhenUserClose: Int = 0
    var preDownloadMaxCount: Int = 0
    var retryDownloadMaxCount: Int = 0
    var separateSo: Int = 0
    var separateAssets: Int = 0
}
