/*
 * Lists the feature switches and their local default states. Each entry's ordinal is its bit
 * position in the remote switch number, so inserting or reordering entries changes which bit
 * controls which switch.
 */
package com.alletia.meemo.utils.iswitch

enum class SwitchBit(private var status: Boolean) {

    PRE_HANDLE_FLUTTER_DESTROY(true),

    INSTALLED_WIDGET(false),
    GET_ASSETS_INFO(false),
    NET_METRICS(false),
    LAUNCH_SDK_START(true),
    LAUNCH_SDK(true),
    SNS_ON_CREATE(true),
    SNS_ACTIVITY(false),
    ENABLE_NATIVE_QAPM(true),
    ENABLE_CACHE_FLUTTER_ENGINE(false),
    PRE_HANDLE_FLUTTER_REPORT_QAPM(true),
    LIFECYCLE_BIND_MEEMO_SERVICE(false), // 是否启动复用服务
    ENABLE_CS(false), // 是否启用 CS 架构

    ENABLE_WIDGET_AVIF(false),// 桌面组件是否加载avif动图
    ;

    /**
     * Returns the local default only, not the remote state held in BitSetSwitch.
     */
    fun getStatus(): Boolean {
        return status
    }

    override fun toString(): String {
        return String.format("$name(status=%s)", status)
    }
}
