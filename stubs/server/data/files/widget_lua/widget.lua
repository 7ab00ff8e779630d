-- Widget script of the downloaded package (version 2); util.lua still comes from the assets.
local util = require("lua.util")

local widget = {}

widget.source = "downloaded"

function widget.assetsVersion()
    return util.versionCode()
end

return widget
