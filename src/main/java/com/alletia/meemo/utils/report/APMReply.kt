/*
 * Reply body of an APM report, carrying only Result's code and message.
 */
package com.alletia.meemo.utils.report

import com.alletia.meemo.utils.net.Result

class APMReply : Result()
