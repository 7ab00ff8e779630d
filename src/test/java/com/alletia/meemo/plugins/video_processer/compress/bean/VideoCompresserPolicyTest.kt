/*
 * Checks that Gson maps a compression policy JSON onto VideoCompresserPolicy, including the nested
 * deviceRequire object with its cpu list. It also checks that deviceRequire is still present when
 * the JSON omits it.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class VideoCompresserPolicyTest {

    @Test
    fun parsesWithTheNestedDeviceRequireAndKeepsItWhenAbsent() {
        val policy = Gson().fromJson(
            """{"dataRatePerPix":0.25,"fileSize":50,"frameRate":30,"maxWH":1280,"minRate":1.5,
               "deviceRequire":{"cpu":[{"name":"a"},{"name":"b"}],"minWH":720,"sdkVer":26}}""",
            VideoCompresserPolicy::class.java
        )
        assertEquals(0.25, policy.dataRatePerPix, 0.0)
        assertEquals(50, policy.fileSize)
        assertEquals(30, policy.frameRate)
        assertEquals(1280, policy.maxWH)
        assertEquals(1.5, policy.minRate, 0.0)
        assertEquals(2, policy.deviceRequire.cpu.size)
        assertEquals(720, policy.deviceRequire.minWH)
        assertEquals(26, policy.deviceRequire.sdkVer)

        // Without deviceRequire in the JSON, minWH reads 0 from a default object instead of
        // failing on null.
        assertEquals(0, Gson().fromJson("""{"maxWH":960}""", VideoCompresserPolicy::class.java).deviceRequire.minWH)
    }
}
