/*
 * Tags what texture a renderer needs: none, a fixed Bitmap, or one filled later, each naming its
 * SonarTexture slot.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

import android.graphics.Bitmap

sealed class TextureType {
    abstract val texture: SonarTexture

    data class NoTexture(override val texture: SonarTexture) : TextureType()
    data class StaticTexture(val image: Bitmap, override val texture: SonarTexture) : TextureType()
    data class DynamicTexture(override val texture: SonarTexture) : TextureType()
}
