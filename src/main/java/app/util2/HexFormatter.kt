/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package app.util2

/**
 * Used to format a byte as a two-digit hex string
 */
object HexFormatter : (Byte) -> CharSequence {
    override operator fun invoke(value: Byte) = "%02x".format(value)
}
