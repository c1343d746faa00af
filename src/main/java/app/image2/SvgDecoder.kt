/*
 * Glide decoder that parses an input stream into an AndroidSVG document sized to the requested
 * width and height.
 */
package app.image2

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

/**
 * This class defines the logic for decoding an SVG.
 */
class SvgDecoder: ResourceDecoder<InputStream, SVG> {
    override fun handles(source: InputStream, options: Options): Boolean {
        return true
    }

    @Throws(IOException::class)
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<SVG> {
        try {
            val svg = SVG.getFromInputStream(source)
            // Int.MIN_VALUE is Glide's Target.SIZE_ORIGINAL; in that case the document keeps its
            // own size on that axis.
            if (width != Int.MIN_VALUE) {
                svg.documentWidth = width.toFloat()
            }
            if (height != Int.MIN_VALUE) {
                svg.documentHeight = height.toFloat()
            }
            // STRETCH makes the content fill the set document size even if that changes its aspect
            // ratio.
            svg.documentPreserveAspectRatio = PreserveAspectRatio.STRETCH
            return SimpleResource(svg)
        } catch (ex: SVGParseException) {
            // Wrapping the parse error as an IOException lets Glide report it as a failed load.
            throw IOException("Cannot load SVG from stream", ex)
        }
    }
}
