package com.velnevel.fishhunter.core.utils

const val DATA_POINT_PER_COLUMN = 1000
const val MAPPING_RANGE = 0.8f

const val MV_ATTRIBUTE_NAME = "uMVMatrix"
const val MVP_ATTRIBUTE_NAME = "uMVPMatrix"
const val POSITION_ATTRIBUTE_NAME = "a_Position"
const val NORMAL_ATTRIBUTE_NAME = "a_Normal"
const val UNIFORM_COLOR_ATTRIBUTE_NAME = "u_Color"
const val TEXTURE_COORD_ATTRIBUTE_NAME = "a_TextureCoordinates"
const val UNIFORM_TEXTURE_UNIT_ATTRIBUTE_NAME = "u_TextureUnit"
const val UNIFORM_COLOR_CODE_ATTRIBUTE_NAME = "u_ColorCode"
const val UNIFORM_LIGHT_POS_ATTRIBUTE_NAME = "u_LightPos"
const val COLOR_ATTRIBUTE_NAME = "a_Color"

const val COORDS_PER_POSITION_VERTEX = 3
const val COORDS_PER_NORMAL_VERTEX = 3
const val COORDS_PER_COLOR_VERTEX = 4
const val COORDS_PER_COLOR_VERTEX_WITHOUT_ALPHA = 3
const val COORDS_PER_TEXTURE_QUAD_VERTEX = 2
/**
 * Strides are the per-vertex component count times BYTES_PER_FLOAT: 3 * 4 = 12 for positions, 4 *
 * 4 = 16 for RGBA colors, 2 * 4 = 8 for texture coordinates. Keep them in step with those counts.
 */
const val POSITION_VERTEX_STRIDE = 12
const val COLOR_VERTEX_STRIDE = 16
const val TEXTURE_VERTEX_STRIDE = 8
const val COORDS_PER_POSITION_VERTEX_WITHOUT_Z = 2

const val WEED_POSITION_COMPONENT_COUNT = 12

const val BYTES_PER_FLOAT = 4
const val BYTES_PER_SHORT = 2

val foregroundPositionVertexArray = floatArrayOf(
    1.0f, 1.0f, 0.0f,   // Up right point
    1.0f, -1.0f, 0.0f,  // Down right point
    -1.0f, -1.0f, 0.0f, // Down left point
    -1.0f, 1.0f, 0.0f   // Up left point
)

val directionalBackgroundPositionVertexArray = floatArrayOf(
    1.0f, 1.0f, -1.0f,   // Up right point
    1.0f, -1.0f, -1.0f,  // Down right point
    -1.0f, -1.0f, -1.0f, // Down left point
    -1.0f, 1.0f, -1.0f   // Up left point
)

/**
 * Same quad as the foreground one but placed at z = -49, behind the directional background at -1
 * and the foreground at 0.
 */
val backgroundPositionVertexArray = floatArrayOf(
    1.0f, 1.0f, -49.0f,   // Up right point
    1.0f, -1.0f, -49.0f,  // Down right point
    -1.0f, -1.0f, -49.0f, // Down left point
    -1.0f, 1.0f, -49.0f   // Up left point
)

val textureQuadArray = floatArrayOf(
    1.0f, 0.0f, // Up right
    1.0f, 1.0f, // Down right
    0.0f, 1.0f, // Down left
    0.0f, 0.0f  // Up left
)

/**
 * Two triangles covering the four corners above: up right, down left, down right, then up right,
 * up left, down left.
 */
val drawListArray = shortArrayOf(0, 2, 1, 0, 3, 2)

val uniformColorVertexArray = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f) // color in RGBA
