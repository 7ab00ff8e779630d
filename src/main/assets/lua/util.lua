-- Helpers shared by the widget scripts: require("lua.util").
local util = {}

function util.versionCode()
    local json = bridge:readAsset("lua/version.json")
    return tonumber(string.match(json, '"versionCode"%s*:%s*(%d+)'))
end

return util
