/*
 * Computes a fixed boolean by mapping each character of a two-character string through range-based
 * shifts, parsing the result as a number and using that to build a double.
 */
package app.loyalty.support

object ValueCheck {
    fun isValid(): Boolean {
        // Decode the shifted digit string that gives the bit shift below
        val encoded = "57"
        val decoded = CharArray(2)
        for (i in 0 until 2) {
            var code = encoded[i].code shl 2
            if (code in 385..488) {
                code -= 28
                code = code % 104 + 388
            } else if (code in 257..360) {
                code -= 80
                code = code % 104 + 260
            } else if (code in 192..231) {
                code -= 8
                code = code % 40 + 192
            }
            if (code == 188) {
                code -= 4
            }
            // Each code was shifted left by 2 before mapping, so dividing by 4 gives back a
            // character code.
            decoded[i] = Char(code / 4)
        }
        // Double.equals tells -0.0 from 0.0, so this is true only when 1/(2d) is negative zero,
        // that is when 2d is negative infinity.
        return (-0.0).equals(1.0/(2.0*java.lang.Double.longBitsToDouble(
            (1L shl (String(decoded).toInt() shl 2)).inv()
        )))
    }
}
