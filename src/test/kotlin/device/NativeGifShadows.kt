/*
 * Robolectric swaps in each @Implementation method for the same-named member of the class named in
 * @Implements. isInAndroidSdk = false is needed because these classes come from a library, not
 * android.jar.
 */
package device

import android.content.res.AssetFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * The native library of android-gif-drawable is built for devices only. Under Robolectric the
 * package is instrumented (robolectric.properties), so its native calls do nothing; these shadows
 * skip loading the library and opening the file, and give decoded GIFs a 1x1 frame, which lets the error dialog's header
 * be built.
 */

@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
class ShadowGifLibraryLoader {
    companion object {
        @JvmStatic @Implementation
        fun loadLibrary() {}
    }
}

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
class ShadowGifInfoHandle {
    @Implementation
    fun __constructor__(descriptor: AssetFileDescriptor) {}

    @Implementation
    fun getWidth(): Int = 1

    @Implementation
    fun getHeight(): Int = 1
}
