/*
 * Signs requests by adding a shared timestamp and then hashing the sorted, URL-decoded name=value
 * pairs with the secret appended. Characters the shared pattern does not match are replaced with
 * '0' first. The SHA-1 hex digest is added as "hid". It also reports the battery plug state and
 * checks the device manufacturer.
 */
package app.util2

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import app.prefs.SpanFormatter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap

/**
 * A utility class that signs a network request with a secret
 */
object RequestSigner {

    @Throws(UnsupportedEncodingException::class)
    fun addSignature(paramsToHash: MutableMap<String, String>, paramsToAdd: MutableMap<String, String>, secret: String) {
        // The same timestamp goes into both maps, so the hashed value matches the one that is
        // sent.
        val systemTime = System.currentTimeMillis().toString()
        paramsToHash["hts"] = systemTime
        paramsToAdd["hts"] = systemTime

        val signatureParamsString = StringBuilder()
        // TreeMap sorts keys in natural string order, so the result does not depend on the
        // caller's map order; for example, {b=2, a=1} yields "a=1&b=2&" followed by the secret.
        val sortedParams: TreeMap<String, String> = TreeMap(paramsToHash)

        for (paramName in sortedParams.keys) {
            // hid, uid and did are always left out of the hash; hid is where the result is
            // written.
            if (paramName != "hid" && paramName != "uid" && paramName != "did") {
                val value = sortedParams[paramName]!!
                // Values are decoded before hashing, so "a%20b" contributes "a b"; a malformed
                // escape throws IllegalArgumentException.
                val decodedValue = URLDecoder.decode(value, "UTF-8")
                signatureParamsString.append(paramName).append("=").append(decodedValue).append("&")
            }
        }

        signatureParamsString.append(secret)

        val lengthBeforeSymbolCheck = signatureParamsString.length
        val matchPattern = SpanFormatter.asciiPattern

        // Each replacement swaps one character for one character, so the indices and the length
        // stay fixed during the loop.
        for (i in 0 until lengthBeforeSymbolCheck) {
            val currentChar: String = signatureParamsString[i].toString()
            // Check if the char does not match the ascii symbols present
            val matched = matchPattern.matcher(currentChar).find()
            if (!matched) {
                signatureParamsString.replace(i, i + 1, "0")
            }
        }

        val finalSignatureToHash = signatureParamsString.toString()
        paramsToAdd["hid"] = sha1(finalSignatureToHash)
    }

    @JvmStatic
    fun sha1(input: String): String {
        try {
            val mDigest: MessageDigest = MessageDigest.getInstance("SHA-1")
            val sha1hash: ByteArray
            // ISO-8859-1 gives one byte per character below 256, and any other character becomes
            // '?'.
            val bytesFromInput = input.toByteArray(StandardCharsets.ISO_8859_1)
            mDigest.update(bytesFromInput, 0, bytesFromInput.size)
            sha1hash = mDigest.digest()
            return sha1hash.toHex()
        } catch (e: NoSuchAlgorithmException) {
            // SHA-1 unavailable: fall back to an empty hash
        }
        return ""
    }

    private fun ByteArray.toHex(): String {
        return joinToString("") { HexFormatter(it) }
    }

    @JvmStatic
    fun batteryPlugType(context: Context): Int {
        // Registering a null receiver only returns the last sticky battery broadcast, or null,
        // without subscribing.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // 1: not plugged, 2: AC, 3: USB, 4: wireless
        var plugType = 1
        intent?.run {
            // A missing extra reads as -1, and like any value not listed here it leaves plugType
            // at 1.
            when (getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                BatteryManager.BATTERY_PLUGGED_AC -> plugType = 2
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> plugType = 4
                BatteryManager.BATTERY_PLUGGED_USB -> plugType = 3
            }
        }
        return plugType
    }
    fun isSamsungOrHuawei(): Boolean {
        return (Build.MANUFACTURER.equals(
            "Samsung",
            ignoreCase = true
        ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) || Build.MANUFACTURER.equals(
            "Huawei",
            ignoreCase = true
        )
    }
}
