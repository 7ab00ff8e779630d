package com.alletia.avif

/**
 * Where a widget image failed to load; its name is reported as "scence".
 */
enum class WidgetImageFailedScene {
    NOT_SET,
    FRIEND_BG,
    FRIEND_BADGE,
    FRIEND_LIST_AVATAR,
    BATTLE_BG,
}
