/*
 * Choice of measurement system, metric or imperial, with no conversion logic.
 */
package com.velnevel.fishhunter.data

enum class Units {
    METRIC,
    IMPERIAL,
}
