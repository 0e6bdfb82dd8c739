/*
 * Loads the graphics resources the OpenGL views draw with: texture bitmaps from drawable resources
 * and GLSL shader source text from the OpenGL/ asset folder. The bitmaps and the depth-unit labels
 * are lazy, so each is built once on first access and kept for the life of the instance. Every
 * shader string is read eagerly during construction. Bitmap decoding goes through
 * getBitmapForTexture and shader reading through loadFromAssetsFile, which turns a missing or
 * unreadable file into an empty string instead of an exception.
 */
package com.velnevel.fishhunter.core.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velnevel.fishhunter.R
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

class OpenGlAssetsProvider(private val context: Context) {
    private val defaultOption = BitmapFactory.Options().apply {
        // Disables density scaling, so each texture keeps the pixel size of its resource instead
        // of being resized for the screen density.
        this.inScaled = false
    }

    /**
     * Every bitmap property decodes through here with the shared unscaled options.
     */
    private fun getBitmapForTexture(resId: Int): Bitmap {
        return  BitmapFactory.decodeResource(context.resources, resId, defaultOption)
    }

    val depthUnitTexts by lazy {
        // Pair of (meter label, feet label), resolved with the locale in effect on first access
        // and not refreshed afterwards.
        context.getString(R.string.meter_text) to context.getString(R.string.feet_text)
    }

    val fishViewBackground: Bitmap by lazy {
        // Kotlin's default lazy is synchronized, so concurrent first reads of any of these bitmaps
        // decode the resource only once.
        getBitmapForTexture(R.drawable.underwater_background)
    }

    val fishing3DViewBackground: Bitmap by lazy {
        getBitmapForTexture(R.drawable.sonar_background)
    }

    val directionalViewBackground: Bitmap by lazy {
        getBitmapForTexture(R.drawable.directional_background)
    }

    val directionalViewTextureAtlas:Bitmap by lazy {
        getBitmapForTexture(R.drawable.directional_texture_atlas)
    }
    val fishImage: Bitmap by lazy {
        getBitmapForTexture(R.drawable.fish_image)
    }
    val weedImages: Array<Bitmap> by lazy {
        // All six weed bitmaps are decoded together on the first access, in the listed order.
        arrayOf(
            getBitmapForTexture(R.drawable.grassimage_03),
            getBitmapForTexture(R.drawable.grassimage_06),
            getBitmapForTexture(R.drawable.grassimage_10),
            getBitmapForTexture(R.drawable.grassimage_11),
            getBitmapForTexture(R.drawable.grassimage_12),
            getBitmapForTexture(R.drawable.grassimage_15)
        )
    }

    val weedFor3DImage:Bitmap by lazy {
        getBitmapForTexture(R.drawable.weed01)
    }

    private fun loadFromAssetsFile(fileName:String): String
    {
        try {
            // Asset paths are relative to the assets root, so fileName is prefixed with the
            // OpenGL/ folder; use closes both streams even on the early return.
            context.assets.open("$OPENGL_ASSET_PATH$fileName").use { assetStream ->
                ByteArrayOutputStream().use { baos ->
                    var len: Int
                    // Copies one byte per read call until read returns -1 at the end of the
                    // stream.
                    while (assetStream.read().also { len = it } != -1) {
                        baos.write(len)
                    }
                    // Decodes as UTF-8 and rewrites CRLF line endings to LF, so a file saved with
                    // Windows line endings yields the same source text.
                    return String(baos.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n")
                }
            }
        }
        catch (e:Exception)
        {
            e.printStackTrace()
            // Any failure, such as a missing asset, leaves the shader string empty and sends no
            // exception to the caller.
            return ""
        }
    }

    /**
     * These initializers run in declaration order while the object is constructed, so all twelve
     * asset reads finish before the constructor returns.
     */
    val vertexWithTextureShaderCode: String = loadFromAssetsFile(VERTEX_WITH_TEXTURE_FILENAME)
    val fragmentWithTextureShaderCode: String = loadFromAssetsFile(FRAGMENT_WITH_TEXTURE_FILENAME)
    val vertexWithColorShaderCode: String = loadFromAssetsFile(VERTEX_WITH_COLOR_FILENAME)
    val fragmentWithColorShaderCode: String = loadFromAssetsFile(FRAGMENT_WITH_COLOR_FILENAME)
    val vertexWithUniformColorShaderCode: String = loadFromAssetsFile(VERTEX_WITH_UNIFORM_COLOR_FILENAME)
    val fragmentWithUniformColorShaderCode: String = loadFromAssetsFile(FRAGMENT_WITH_UNIFORM_COLOR_FILENAME)
    val vertexFor3DFishingShaderCode: String = loadFromAssetsFile(VERTEX_FOR_3D_FISHING_FILENAME)
    val fragmentFor3DFishingShaderCode: String = loadFromAssetsFile(FRAGMENT_FOR_3D_FISHING_FILENAME)
    val vertexForBottomMappingShaderCode: String = loadFromAssetsFile(VERTEX_FOR_BOTTOM_MAPPING_FILENAME)
    /**
     * Reads the same fragment file as fragmentFor3DFishingShaderCode; only the vertex file differs
     * between the two.
     */
    val fragmentForBottomMappingShaderCode: String = loadFromAssetsFile(FRAGMENT_FOR_BOTTOM_MAPPING_FILENAME)
    val vertexForBottomMappingNoLightShaderCode: String = loadFromAssetsFile(VERTEX_FOR_BOTTOM_MAPPING_NO_LIGHT_FILENAME)
    val fragmentForBottomMappingNoLightShaderCode: String = loadFromAssetsFile(FRAGMENT_FOR_BOTTOM_MAPPING_NO_LIGHT_FILENAME)




    companion object
    {
        private const val OPENGL_ASSET_PATH = "OpenGL/"
        private const val VERTEX_WITH_TEXTURE_FILENAME = "VertexShaderWithTexture.glsl"
        private const val FRAGMENT_WITH_TEXTURE_FILENAME = "FragmentShaderWithTexture.glsl"
        private const val VERTEX_WITH_COLOR_FILENAME = "VertexShaderWithColor.glsl"
        private const val FRAGMENT_WITH_COLOR_FILENAME = "FragmentShaderWithColor.glsl"
        private const val VERTEX_WITH_UNIFORM_COLOR_FILENAME = "VertexShaderWithUniformColor.glsl"
        private const val FRAGMENT_WITH_UNIFORM_COLOR_FILENAME = "FragmentShaderWithUniformColor.glsl"
        private const val VERTEX_FOR_3D_FISHING_FILENAME = "VertexShaderFor3dBottom.glsl"
        private const val FRAGMENT_FOR_3D_FISHING_FILENAME = "FragmentShaderFor3dBottom.glsl"
        private const val VERTEX_FOR_BOTTOM_MAPPING_FILENAME = "VertexShaderFor3dBottomMapping.glsl"
        private const val FRAGMENT_FOR_BOTTOM_MAPPING_FILENAME = "FragmentShaderFor3dBottom.glsl"
        private const val VERTEX_FOR_BOTTOM_MAPPING_NO_LIGHT_FILENAME = "VertexShaderFor3dBottomWithoutLighting.glsl"
        private const val FRAGMENT_FOR_BOTTOM_MAPPING_NO_LIGHT_FILENAME = "FragmentShaderFor3dBottomWithoutLighting.glsl"
    }
}
