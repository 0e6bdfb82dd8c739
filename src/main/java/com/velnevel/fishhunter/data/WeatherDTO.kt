package com.velnevel.fishhunter.data

/**
 * Daily forecast response of the weather service: the place and one entry per day, today first.
 */
data class WeatherDTO(
    val city: CityDTO,
    val list: List<ForecastDTO>
) {
    data class CityDTO(
        val name: String,
        val country: String
    )

    /**
     * dt is in seconds, temp in the requested units, speed the wind speed, deg its direction and
     * pop the probability of precipitation from 0 to 1.
     */
    data class ForecastDTO(
        val dt: Long,
        val weather: List<ConditionDTO>,
        val temp: TemperatureDTO,
        val speed: Double,
        val deg: Int,
        val pop: Double
    )

    /**
     * id is the weather condition code, icon the name of its icon.
     */
    data class ConditionDTO(
        val id: Int,
        val icon: String
    )

    data class TemperatureDTO(
        val min: Double,
        val max: Double
    )
}
