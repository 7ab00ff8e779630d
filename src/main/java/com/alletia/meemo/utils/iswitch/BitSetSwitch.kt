/*
 * Keeps one global set of feature bits, indexed by SwitchBit ordinal, that starts from each
 * switch's local default and is replaced as a whole by a decimal number from remote config.
 * updateSwitches parses that number into the BitSet, isEnabled reads one bit, and getSwitchMask
 * packs the bits back into an Int.
 */
package com.alletia.meemo.utils.iswitch

import android.util.Log
import java.math.BigInteger
import java.util.BitSet

enum class BitSetSwitch {
    UniversalBitSwitch;

    private var switches = BitSet()
    private var bitString: String = "0"
    private var lastUpdateSwitchFlags: String = "0"

    init {
        // Start from the local default status of every switch
        SwitchBit.entries.forEach { switchBit ->
            if (switchBit.getStatus()) {
                // With the current defaults, bits 0, 4, 5, 6, 8 and 10 are set, giving a mask of
                // 1393.
                switches.set(switchBit.ordinal, true)
            }
        }
        println("local switches: " + switches)
    }

    private fun toBitSet(bigInteger: BigInteger): BitSet {
        val bytes = bigInteger.toByteArray()
        val bitSet = BitSet()
        // Walks bits from least significant, reading the last byte first because toByteArray is
        // big-endian; for 5 the array is [5], so bits 0 and 2 are set.
        for (j in 0 until bytes.size * 8) {
            if (bytes[bytes.size - j / 8 - 1].toInt() and (1 shl (j % 8)) > 0) {
                bitSet.set(j)
            }
        }
        bitString = bigInteger.toString(2)
        return bitSet
    }


    fun getSwitchMask(): Int {
        var switchMask = 0
        // Reversed order with shift-then-or puts ordinal i at bit i, matching toBitSet.
        SwitchBit.entries.reversed().forEach {
            switchMask = switchMask shl 1
            switchMask = switchMask or (if (isEnabled(it)) 1 else 0)
        }
        return switchMask
    }

    fun isEnabled(switchBit: SwitchBit): Boolean {
        return switches.get(switchBit.ordinal)
    }

    fun updateSwitches(configs: String) {
        // Since lastUpdateSwitchFlags starts as "0", a config of "0" is skipped and the defaults
        // remain.
        if (configs.isEmpty() || configs == lastUpdateSwitchFlags) {
            Log.d(
                "BitSetSwitch",
                "empty config, skip, configs:$configs lastUpdateSwitchFlags:$lastUpdateSwitchFlags"
            )
            return
        }
        println("BitSetSwitch $this")
        try {
            // Parsed bits replace the defaults entirely, so a switch whose bit is absent becomes
            // off; a parse error leaves the bits and lastUpdateSwitchFlags unchanged.
            val remoteBits = BigInteger(configs, 10)
            lastUpdateSwitchFlags = configs

            switches = this.toBitSet(remoteBits)
            println("BitSetSwitch updated   $this")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder().apply {
            SwitchBit.entries.forEach {
                append("\t").append(it).append(",\n")
            }
        }
        return ("switches=" +
                switches +
                " curCnf='" + getSwitchMask() + '\'' +
                ", bitString: " + BigInteger(getSwitchMask().toString()).toString(2) +
                "\nBitSetSwitch(\t\n $sb)")
    }

    companion object
}
