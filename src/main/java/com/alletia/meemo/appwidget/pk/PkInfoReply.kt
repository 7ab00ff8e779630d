package com.alletia.meemo.appwidget.pk

import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * Reply of the popularity PK widget ("widget/pk"); the server sends each enum as its number.
 */
class PkInfoReply : BaseWidgetReply() {
    var status: PKStatus? = null
    var type: PKType? = null
    var result: PKResult? = null
    var rewardStatus: PKRewardStatus? = null
}
