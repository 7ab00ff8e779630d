package metrics

import com.alletia.meemo.utils.report.ReportUtil

object LuaLoadMetrics {

    /**
     * Reports how long LuaScriptManager.init took and where the scripts come from.
     */
    fun reportInitCost(costMs: Long, downloaded: Boolean, binaryMode: Boolean) {
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "lua_init_cost",
                "cost" to costMs.toString(),
                "scence" to if (downloaded) "sdcard" else "assets",
                "type" to if (binaryMode) "luac" else "lua"
            )
        )
    }
}
