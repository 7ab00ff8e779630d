/*
 * Mutable holder of device requirements: a Cpu list, minWH and sdkVer, defaulting to empty and
 * zero.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

@Keep
class DeviceRequire {
    var cpu: MutableList<Cpu> = mutableListOf()
    var minWH: Int = 0
    var sdkVer: Int = 0

    override fun toString(): String {
        return "DeviceRequire(cpu=$cpu, minWH=$minWH, sdkVer=$sdkVer)"
    }
}
