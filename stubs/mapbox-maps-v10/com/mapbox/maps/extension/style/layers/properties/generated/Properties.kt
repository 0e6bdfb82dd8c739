// Stand-in for Mapbox Maps v10's layer property values, com.mapbox.maps.extension.style.layers.properties.generated (Mapbox Maps v10 is served by no registry).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineCap { ROUND }

enum class LineJoin { ROUND }

enum class Visibility { VISIBLE, NONE }
