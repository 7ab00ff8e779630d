/*
 * Checks the user in a fixed order: dev status first, then an exact openid match against the
 * config whitelist. A warning is logged only when both checks fail.
 */
package com.alletia.flutter.crash

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr

/**
 * 崩溃自测的守卫。
 *
 * allow()=true 才允许触发崩溃测试；允许的来源：
 *  - dev 账号
 *  - 配置项 crash_test_whitelist（逗号分隔）里的 openid
 *
 * 每次 allow()=false 都打警告，含环境与 openid 是否为空，便于定位。
 */
object CrashTestGuard {

    fun allow(): Boolean {
        val user = UserMgr.getInstance()
        if (user.isDev) return true
        val openid = user.openid
        // An empty openid skips the config read entirely.
        if (openid.isNotEmpty()) {
            val whitelist = PBConfigMgr.getInstance().optString("crash_test_whitelist", "")
            if (whitelist.isNotBlank()) {
                // For example, " a, b ,,c" yields a, b, an empty piece and c after trimming. Empty
                // pieces never match.
                val hit = whitelist.split(',').asSequence()
                    .map { it.trim() }
                    .any { it.isNotEmpty() && it == openid }
                if (hit) return true
            }
        }
        TLog.w(
            "CrashTestGuard",
            "crash test blocked: debug=false env=${user.env} openidEmpty=${openid.isEmpty()}",
        )
        return false
    }
}
