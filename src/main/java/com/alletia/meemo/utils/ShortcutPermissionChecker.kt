package com.alletia.meemo.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * MIUI gates "create desktop shortcut" (which pinning a widget needs) by its own app op, 10017,
 * readable through AppOpsManager.checkOpNoThrow.
 */
object ShortcutPermissionChecker {

    private const val OP_INSTALL_SHORTCUT = 10017

    fun isCheckSupported(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    fun isPermissionDenied(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val method = AppOpsManager::class.java.getMethod(
            "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
        )
        val mode = method.invoke(ops, OP_INSTALL_SHORTCUT, Process.myUid(), ctx.packageName) as Int
        return mode != AppOpsManager.MODE_ALLOWED
    }
}
