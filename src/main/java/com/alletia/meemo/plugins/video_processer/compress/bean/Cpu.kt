package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

/** An entry of DeviceRequire.cpu; no field of it is read. */
@Keep
class Cpu
