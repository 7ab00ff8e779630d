package com.alletia.meemo.utils

/**
 * One "brand:condition" rule. The brand compares ignoring case; condition "+" is any API level,
 * "35+" level 35 or more, "35" exactly 35.
 */
class DeviceRule(private val brand: String, private val condition: String) {

    fun matches(brand: String, apiLevel: Int): Boolean {
        if (!this.brand.trim().equals(brand.trim(), ignoreCase = true)) return false
        val cond = condition.trim()
        if (cond == "+") return true
        return if (cond.endsWith("+")) {
            cond.dropLast(1).toIntOrNull()?.let { apiLevel >= it } ?: false
        } else {
            cond.toIntOrNull() == apiLevel
        }
    }
}
