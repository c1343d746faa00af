/*
 * Checks RequestSigner.addSignature. It writes a timestamp hts into both maps, plus a hid computed
 * as the SHA-1 of toHash's params, name-sorted and URL-decoded, joined with & and followed by the
 * secret.
 */
package app.util2

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestSignerTest {

    /**
     * The hex SHA-1 of the text's ISO-8859-1 bytes, the form expected for hid.
     */
    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1")
        .digest(text.toByteArray(Charsets.ISO_8859_1)).joinToString("") { "%02x".format(it) }

    @Test
    fun signsTheSortedDecodedParamsWithTheSecret() {
        val toHash = mutableMapOf("b" to "two%20words", "a" to "1", "uid" to "u1", "did" to "d1")
        val toAdd = mutableMapOf<String, String>()

        RequestSigner.addSignature(toHash, toAdd, "secret")

        val hts = toAdd.getValue("hts")
        // hts is a positive number, and the same value is also added to the hashed params.
        assertTrue(hts.toLong() > 0)
        assertEquals(hts, toHash["hts"])
        // uid and did stay out; values are URL-decoded; the params are sorted by name.
        assertEquals(sha1("a=1&b=two words&hts=$hts&secret"), toAdd["hid"])
    }

    @Test
    fun nonAsciiCharactersBecomeZeroBeforeHashing() {
        val toAdd = mutableMapOf<String, String>()
        RequestSigner.addSignature(mutableMapOf("name" to "Zoé"), toAdd, "k")
        // é lies outside ASCII and is hashed as the digit 0.
        assertEquals(sha1("hts=${toAdd["hts"]}&name=Zo0&k"), toAdd["hid"])
    }
}
