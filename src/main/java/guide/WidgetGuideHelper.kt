/*
 * Every method is a one-line forward to an AuthUtil call with the same arguments. Parsing,
 * building and saving routes, including what a null route yields, are therefore decided by
 * AuthUtil.
 */
package guide

import android.content.Context
import com.alletia.flutter.utils.AuthUtil

/**
 * The launch-route helpers UniversalWidgetDispatcher calls, handed on to [AuthUtil].
 */
object WidgetGuideHelper {

    fun saveUserInfo(context: Context, initRoute: String) {
        AuthUtil.saveGameInfo(context, initRoute)
    }

    fun parseRoute(initRoute: String?): String = AuthUtil.getLegalSnsParam(initRoute)

    fun buildInitRoute(userInfoQuery: String, addType: Int, needPerms: Boolean): String =
        AuthUtil.getFinalInitialRoute(userInfoQuery, addType, needPerms)
}
