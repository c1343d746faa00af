// Stand-in for androidx.emoji:emoji (not served): the two members this SDK calls, handed on to the
// served androidx.emoji2. Until emoji2 has loaded its font, text passes through unchanged.
package androidx.emoji.text

import androidx.emoji2.text.EmojiCompat as EmojiCompat2

class EmojiCompat private constructor(private val delegate: EmojiCompat2) {

    /**
     * The library's process throws IllegalStateException until loaded; this returns the text
     * unchanged.
     */
    fun process(charSequence: CharSequence): CharSequence =
        if (delegate.loadState == EmojiCompat2.LOAD_STATE_SUCCEEDED) delegate.process(charSequence) ?: charSequence
        else charSequence

    abstract class Config(internal val delegate: EmojiCompat2.Config)

    companion object {
        @JvmStatic
        fun init(config: Config): EmojiCompat = EmojiCompat(EmojiCompat2.init(config.delegate))

        @JvmStatic
        fun get(): EmojiCompat = EmojiCompat(EmojiCompat2.get())
    }
}
