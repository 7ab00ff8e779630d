-- Widget script: LuaScriptManager.loadModule(context, "widget").
local util = require("lua.util")
local MMKVUtil = bridge:importClass("com.alletia.meemo.utils.MMKVUtil")

local widget = {}

widget.source = "assets"

function widget.assetsVersion()
    return util.versionCode()
end

-- Puts a colour ("#RRGGBB") into a Bundle through bridge:invoke.
function widget.putColor(bundle, key, color)
    bridge:invoke(bundle, "putInt", "String;int", { key, color })
end

function widget.markShown(name)
    MMKVUtil:encodeString("lua_widget_shown", name)
end

return widget
