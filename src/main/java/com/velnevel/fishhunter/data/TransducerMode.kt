/*
 * Compile-time integer codes 1, 3 and 5 for transducer modes.
 */
package com.velnevel.fishhunter.data

object TransducerMode {
    const val T1 = 1
    const val T3 = 3
    const val T5 = 5
}
