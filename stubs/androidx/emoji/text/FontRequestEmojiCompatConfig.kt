// Stand-in for androidx.emoji:emoji (not served): a font request configuration, handed on to the
// served androidx.emoji2.
package androidx.emoji.text

import android.content.Context
import androidx.core.provider.FontRequest

class FontRequestEmojiCompatConfig(context: Context, request: FontRequest) :
    EmojiCompat.Config(androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request))
