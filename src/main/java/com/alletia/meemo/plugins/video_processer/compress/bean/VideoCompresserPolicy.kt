/*
 * Mutable holder of video compression policy values that nests a DeviceRequire. Every field starts
 * at zero or a fresh DeviceRequire and can be reassigned after construction.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

@Keep
class VideoCompresserPolicy {
    var dataRatePerPix: Double = 0.0
    var deviceRequire: DeviceRequire = DeviceRequire()
    var fileSize: Int = 0
    var frameRate: Int = 0
    var maxWH: Int = 0
    var minRate: Double = 0.0

    /**
     * Shows the nested DeviceRequire through its own toString.
     */
    override fun toString(): String {
        return "VideoCompresserPolicy(dataRatePerPix=$dataRatePerPix, deviceRequire=$deviceRequire" +
                ", fileSize=$fileSize, frameRate=$frameRate, maxWH=$maxWH, minRate=$minRate" +
                ")"
    }
}
