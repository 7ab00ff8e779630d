package com.alletia.meemo.appwidget.dynamic

import com.alletia.meemo.appwidget.base.WidgetConfigMgr

/**
 * Lua script switches, read from the widget config.
 */
object WidgetPatchConfig {

    /** Script folder: `assets/lua/` and `<widget_lua>/lua/` of a downloaded package. */
    const val LUA_PATH = "lua"

    /** Compiled `.luac` scripts instead of `.lua`. */
    fun binaryMode(): Boolean = WidgetConfigMgr.optBool("lua_binary_mode", false)

    fun enableBaseListLua(): Boolean = WidgetConfigMgr.optBool("enable_base_list_lua", false)

    fun enableBaseAppWidgetLua(): Boolean = WidgetConfigMgr.optBool("enable_base_app_widget_lua", false)

    fun enableLargeFriendLua(): Boolean = WidgetConfigMgr.optBool("enable_large_friend_lua", false)

    fun enableBattleLua(): Boolean = WidgetConfigMgr.optBool("enable_battle_lua", false)

    fun enableBattleListLua(): Boolean = WidgetConfigMgr.optBool("enable_battle_list_lua", false)

    fun enableUserActionLua(): Boolean = WidgetConfigMgr.optBool("enable_user_action_lua", false)
}
