/*
 * Enumerates four range states: no change, range up, range down, changed.
 */
package com.velnevel.fishhunter.core.service

enum class RangeState
{
    NO_CHANGE,RANGE_UP,RANGE_DOWN,RANGE_CHANGED
}
